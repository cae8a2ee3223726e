package com.talvovel.smarties.bo;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * The object bound to the messaging notification feature.
 * 
 */
public class MessagingNotification
    implements Serializable
{

  /**
   * The delimiter of the part of the message.
   */
  public final static String DELIMITER = "-";

  private static final long serialVersionUID = -2230544122888986990L;

  public String clientId;

  public String title;

  public Date sentDate;

  public String body;

  /**
   * Either null, or the {@link Calendar} instance that holds the time when the message has been received from the server.
   */
  public Calendar receivedCalendar;

  /**
   * Default constructor, required for serialization deserialization.
   */
  public MessagingNotification()
  {
  }

  /**
   * @param rawMessage
   *          the binary message
   * @param receivedCalendar
   *          the {@link Calendar} instance that holds the time when the message has been received from the server
   */
  public MessagingNotification(byte[] rawMessage, Calendar receivedCalendar)
  {
    // Bytes are decoded with the platform default charset.
    this(new String(rawMessage), receivedCalendar);
  }

  /**
   * @param rawMessage
   *          the string message
   * @param receivedCalendar
   *          the {@link Calendar} instance that holds the time when the message has been received from the server
   */
  public MessagingNotification(String rawMessage, Calendar receivedCalendar)
  {
    this.receivedCalendar = receivedCalendar;
    // Message format is clientId-title-sentMillis-body. For "a-b-1000-hi": clientId "a", title
    // "b", sent 1000 ms after epoch, body "hi".
    parse(rawMessage);
  }

  /**
   * The default constructor for the object.
   * 
   * @param clientId
   *          the client identifier of the sender
   * @param title
   *          the title of the message
   * @param body
   *          the body of the message. No delimiter is accepted inside the message.
   */
  public MessagingNotification(String clientId, String title, String body)
  {
    this.receivedCalendar = null;
    this.clientId = clientId;
    // An empty title or body becomes a space, because StringTokenizer skips empty tokens and parse
    // would then miss the field.
    this.title = title.length() > 0 ? title : " ";
    this.body = body.length() > 0 ? body : " ";
    final Calendar sentCalendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
    // The sent date is the instant of construction.
    sentDate = sentCalendar.getTime();
  }

  /**
   * @return <code>true</code> if the string message from the server has already been parsed
   */
  public boolean isAlreadyParsed()
  {
    // False only for the no-argument constructor; both parsing and the three-argument constructor
    // set clientId.
    return clientId != null;
  }

  /**
   * No field may contain "-": an extra dash shifts later fields, and only the fourth token becomes
   * the body. Fewer than four tokens throws NoSuchElementException; a non-numeric third token
   * throws NumberFormatException.
   */
  private void parse(String rawMessage)
  {
    final StringTokenizer tokenizer = new StringTokenizer(rawMessage, DELIMITER);
    clientId = tokenizer.nextToken();
    title = tokenizer.nextToken();
    // We read the date: we perform the conversion as follows, so that it makes sense afterwards
    final Calendar sentCalendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
    sentCalendar.setTime(new Date(Long.parseLong(tokenizer.nextToken())));
    // Now, we have the date in GMT, but we are to get in the local time zone
    sentCalendar.setTimeZone(TimeZone.getDefault());
    sentDate = sentCalendar.getTime();
    body = tokenizer.nextToken();
  }

  /**
   * @return the export string representation of this message
   */
  public String toMessage()
  {
    // Inverse of parse, with the date written as epoch milliseconds.
    return clientId + DELIMITER + title + DELIMITER + sentDate.getTime() + DELIMITER + body;
  }

  /**
   * Called when the raw byte format is transformed into a {@link String}.
   */
  public void parse()
  {
  }
}
