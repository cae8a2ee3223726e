/*
 * Downloads two kinds of web content and parses them into ImageFeedInfo lists, using the
 * framework's backed parsers on Persistence instance 0. The first parser reads a fixed RSS feed.
 * It turns each item whose description holds an img tag into a MainFeedInfo with a title, picture
 * URL and article URL. The second parser fetches a page by URL and pairs the picture URLs on it
 * with the captions found beside them. The no-argument getImages serves the feed list, and
 * getImages with a URL serves that page's pictures, each through the parser's backed memory value.
 */
package com.talvovel.smarties.service;

import com.talvovel.droid4me.cache.Persistence;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.util.StatefulDefaultHandler;
import com.talvovel.droid4me.ws.WSUriStreamParser;
import com.talvovel.droid4me.ws.WebServiceCaller;
import com.talvovel.droid4me.wscache.BackedWSUriStreamParser;
import com.talvovel.smarties.bo.ImageFeedInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.FactoryConfigurationError;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * A service which will download the picture of photos and get the relationship between them and the corresponding URL of the
 * article
 * 
 */
public final class ImageFeedWs
    extends WebServiceCaller
{

  /**
   * Carries no data, because the feed parser's URL is fixed.
   */
  public static final class Parameter
  {

  }

  public static final class MainFeedInfo
      extends ImageFeedInfo
  {

    /**
     * Text of the item's origLink element.
     */
    public final String articleUrl;

    public MainFeedInfo(String title, String pictureUrl, String articleUrl)
    {
      super(title, pictureUrl);
      this.articleUrl = articleUrl;
    }

  }

  /**
   * Parses the main RSS feed into one entry per item with an image, cached through Persistence
   * instance 0.
   */
  private final BackedWSUriStreamParser.BackedUriStreamedValue<List<MainFeedInfo>, Parameter, SAXException, Persistence.PersistenceException> mainFeedInfoStreamParser = new BackedWSUriStreamParser.BackedUriStreamedValue<List<MainFeedInfo>, Parameter, SAXException, Persistence.PersistenceException>(
      Persistence.getInstance(0), this)
  {

    // Captures the quoted src of the first img tag. For a description holding <img src="a.jpg"
    // width="5">, group 1 is a.jpg.
    private final Pattern pattern = Pattern.compile("<img src=\"([^\"]*)\"");

    @Override
    public WSUriStreamParser.UrlWithCallTypeAndBody computeUri(Parameter parameter)
    {
      return new WSUriStreamParser.UrlWithCallTypeAndBody(computeUri("http://feeds.boston.com/boston/bigpicture/index", null, null));
    }

    @Override
    public List<MainFeedInfo> parse(Parameter parameter, InputStream inputStream)
        throws SAXException
    {
      final List<MainFeedInfo> result = new ArrayList<MainFeedInfo>();

      StatefulDefaultHandler.StringHolder errorMessage = new StatefulDefaultHandler.StringHolder();
      StringBuffer errorCode = new StringBuffer();

      final DefaultHandler2 saxHandler = new StatefulDefaultHandler()
      {

        private final StringHolder text = new StringHolder();

        private final StringHolder description = new StringHolder();

        private final StringHolder articleUrl = new StringHolder();

        @Override
        protected void onStartElement(String localName, Attributes attributes)
        {
          // Each call captures the characters of the matching element into its holder
          if (catchCharacters("title", "item", 3, text) || catchCharacters("description", "item", 3, description)
              || catchCharacters("origLink", "item", 3, articleUrl))
          {
          }
        }

        @Override
        protected void onEndElement(String localName)
        {
          // When an item element closes, its title, the image taken from its description and its
          // original link become one entry; an item without an image in its description has none.
          if (meetCriteria(localName, "item", 2) == true)
          {
            final String rawDescription = description.get();
            // A missing description is matched as an empty string, so the item is skipped rather
            // than causing an error.
            final Matcher matcher = pattern.matcher(rawDescription == null ? "" : rawDescription);
            if (matcher.find() == true)
            {
              final String imageUrl = matcher.group(1);
              result.add(new MainFeedInfo(text.get(), imageUrl, articleUrl.get()));
            }
          }
        }

      };

      try
      {
        parseSax(saxHandler, inputStream);

        if (errorCode.length() > 0)
        {
          // We have to manage an exception as well as encountered an error
          throw new SAXException(errorMessage.get() + ":" + errorCode.toString());
        }
      }
      catch (FactoryConfigurationError e)
      {
        // Both the factory error and I/O failures are rethrown as SAXException, the only checked
        // type parse declares.
        throw new SAXException("Cannot create a SAX parser!");
      }
      catch (IOException e)
      {
        throw new SAXException(e);
      }
      return result;
    }

  };

  private final BackedWSUriStreamParser.BackedUriStreamedMap<List<ImageFeedInfo>, String, IOException, Persistence.PersistenceException> imageFeedInfoStreamParser = new BackedWSUriStreamParser.BackedUriStreamedMap<List<ImageFeedInfo>, String, IOException, Persistence.PersistenceException>(
      Persistence.getInstance(0), this)
  {
    @Override
    public WSUriStreamParser.UrlWithCallTypeAndBody computeUri(String parameter)
    {
      // The parameter is used directly as the address to fetch.
      return new WSUriStreamParser.UrlWithCallTypeAndBody(computeUri(parameter, null, null));
    }

    @Override
    public List<ImageFeedInfo> parse(String parameter, InputStream inputStream)
        throws IOException
    {
      final String string = WebServiceCaller.getString(inputStream);
      // Matches img tags whose src attribute is followed directly by class "bpImage"; group 1 is
      // the URL.
      final Pattern patternUrl = Pattern.compile("<img src=\"([^\"]*)\" class=\"bpImage\"");
      final Matcher matcherUrl = patternUrl.matcher(string);
      // The caption is the text between the closing div of the photo-number link and the next a
      // tag. For <div class="photoNum"><a href="#photo3">3</a></div>Sunset<a, group 1 is "Sunset".
      final Pattern patternTitle = Pattern
          .compile("<div class=\"photoNum\"><a href=\"#photo\\d*\">\\d*</a></div>([^<]*)<a");
      final Matcher matcherTitle = patternTitle.matcher(string);
      final List<ImageFeedInfo> result = new ArrayList<ImageFeedInfo>();
      // Pairs the nth image with the nth caption. The loop stops when either matcher runs out, so
      // unmatched extras on the longer side are left out.
      while (matcherUrl.find() == true && matcherTitle.find() == true)
      {
        result.add(new ImageFeedInfo(matcherTitle.group(1), matcherUrl.group(1)));
      }
      matcherUrl.find();
      return result;
    }
  };

  @Override
  protected String getUrlEncoding()
  {
    // Character set used when the framework encodes URLs for these calls.
    return "UTF-8";
  }

  public List<MainFeedInfo> getImages()
      throws Values.CacheException
  {
    // A new Parameter is passed on every call, since the feed URL does not depend on it.
    return mainFeedInfoStreamParser.backed.getMemoryValue(true, new Parameter());
  }

  public List<ImageFeedInfo> getImages(String articleUrl)
      throws Values.CacheException
  {
    // The URL serves both as the key of this map-backed value and as the address fetched.
    return imageFeedInfoStreamParser.backed.getMemoryValue(true, articleUrl);
  }

}
