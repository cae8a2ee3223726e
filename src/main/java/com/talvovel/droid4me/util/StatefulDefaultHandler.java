package com.talvovel.droid4me.util;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * A SAX handler which knows the depth and the ancestors of the current element, and captures the
 * text of the elements it is asked to. The root element is at depth 0. The elements go by their
 * local names, as the namespace-aware parser of the web services gives them.
 */
public abstract class StatefulDefaultHandler
    extends DefaultHandler2
{

  /**
   * The names of the open elements, from the root to the current element.
   */
  private final List<String> elementNames = new ArrayList<String>();

  /**
   * The holders capturing the characters now, with the depth of the element they capture.
   */
  private final List<Capture> captures = new ArrayList<Capture>();

  /**
   * Set by {@link #stopParsing()}: no event is forwarded afterwards.
   */
  private boolean parsingStopped;

  /**
   * Receives the text of an element; {@link #get()} hands it over once.
   */
  public static class StringHolder
  {

    /**
     * Null while nothing has been captured since the last {@link #get()}.
     */
    private StringBuffer buffer;

    /**
     * @return the text captured since the last call, or null when nothing has been
     */
    public String get()
    {
      final String string = buffer == null ? null : buffer.toString();
      buffer = null;
      return string;
    }

  }

  /**
   * The signal with which the parsing ends once {@link #stopParsing()} has been called.
   */
  public static final class StopParsingException
      extends SAXException
  {

    /**
     * The serialization version of this exception.
     */
    private static final long serialVersionUID = 3447528011542453187L;

    private StopParsingException()
    {
      super("The parsing has been stopped");
    }

  }

  /**
   * One holder capturing the characters of the element open at a given depth.
   */
  private static final class Capture
  {

    /**
     * Receives the characters.
     */
    private final StringHolder holder;

    /**
     * The depth of the element captured, whose end stops the capture.
     */
    private final int depth;

    private Capture(StringHolder holder, int depth)
    {
      this.holder = holder;
      this.depth = depth;
    }

  }

  protected abstract void onStartElement(String localName, Attributes attributes);

  protected abstract void onEndElement(String localName);

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attributes)
      throws SAXException
  {
    elementNames.add(localName);
    onStartElement(localName, attributes);
    if (parsingStopped == true)
    {
      throw new StopParsingException();
    }
  }

  @Override
  public void endElement(String uri, String localName, String qName)
      throws SAXException
  {
    onEndElement(elementNames.get(elementNames.size() - 1));
    if (parsingStopped == true)
    {
      throw new StopParsingException();
    }
    final int depth = getDepth();
    for (int index = captures.size() - 1; index >= 0; index--)
    {
      if (captures.get(index).depth == depth)
      {
        captures.remove(index);
      }
    }
    elementNames.remove(elementNames.size() - 1);
  }

  @Override
  public void characters(char[] characters, int start, int length)
      throws SAXException
  {
    for (Capture capture : captures)
    {
      if (capture.holder.buffer == null)
      {
        capture.holder.buffer = new StringBuffer();
      }
      capture.holder.buffer.append(characters, start, length);
    }
  }

  /**
   * @return true if the element is the expected one and the current element is at the given depth
   */
  protected boolean meetCriteria(String localName, String expectedLocalName, int depth)
  {
    return expectedLocalName.equals(localName) == true && getDepth() == depth;
  }

  /**
   * @param depth
   *          1 or more, since the element has a parent
   * @return true if the element is the expected one, at the given depth, inside the expected parent
   */
  protected boolean meetCriteria(String localName, String expectedLocalName, String expectedParentLocalName, int depth)
  {
    return meetCriteria(localName, expectedLocalName, depth) == true && expectedParentLocalName.equals(elementNames.get(depth - 1)) == true;
  }

  /**
   * When the element being started is the expected one, at the given depth, inside the expected
   * parent, empties the holder and captures into it the text of the element until it ends.
   * 
   * @return true if the element matched and is being captured
   */
  protected boolean catchCharacters(String expectedLocalName, String expectedParentLocalName, int depth, StringHolder holder)
  {
    if (meetCriteria(elementNames.get(elementNames.size() - 1), expectedLocalName, expectedParentLocalName, depth) == false)
    {
      return false;
    }
    holder.buffer = null;
    captures.add(new Capture(holder, depth));
    return true;
  }

  /**
   * Ends the parsing once the current event has been handled; the parsing then ends normally.
   */
  protected void stopParsing()
  {
    parsingStopped = true;
  }

  private int getDepth()
  {
    return elementNames.size() - 1;
  }

}
