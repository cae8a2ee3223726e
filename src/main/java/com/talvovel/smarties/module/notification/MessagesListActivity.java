/*
 * Lists the publications a broker delivers on a topic chosen by each subclass, newest first.
 * prepareServices connects and registers this activity as listener. The first established
 * connection subscribes to the topic. Each payload is turned into a notification by
 * computeMessage, prepended to both messages and wrappers on the UI thread, and the list is then
 * refreshed by posting this Runnable. Items are parsed when first drawn and tinted by client id.
 * The static formats are set in onRetrieveDisplayObjects, which has to run before any item is
 * drawn, and a lost connection is retried every 10 seconds until disposeServices runs.
 */
package com.talvovel.smarties.module.notification;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovel.droid4me.app.WrappedSmartListActivity;
import com.talvovel.droid4me.framework.Commands;
import com.talvovel.droid4me.framework.DetailsProvider;
import com.talvovel.droid4me.framework.LifeCycle;
import com.talvovel.droid4me.menu.StaticMenuCommand;
import com.talvovel.smarties.R;
import com.talvovel.smarties.bo.MessagingNotification;
import com.talvovel.smarties.service.BrokerService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Defines an abstract activity which display in a list received publications.
 * 
 */
public abstract class MessagesListActivity
    extends WrappedSmartListActivity
    implements LifeCycle.ForServices, BrokerService.ConnectionListener, BrokerService.PublicationListener, Runnable
{

  /**
   * Pattern for the received stamp: the device date pattern followed by the time pattern. Being
   * static, it is shared by every list activity and rebuilt each time onRetrieveDisplayObjects
   * runs.
   */
  private static SimpleDateFormat DATE_FORMAT;

  /**
   * Pattern for the sent stamp, time only, either 24-hour or AM/PM according to the device
   * setting.
   */
  private static SimpleDateFormat TIME_FORMAT;

  /**
   * Notifications with index 0 the newest, kept in step with wrappers by onPublishArrived.
   */
  protected ArrayList<MessagingNotification> messages;

  /**
   * Items handed to the list; onPublishArrived adds each one at the same index as its notification
   * in messages.
   */
  protected List<DetailsProvider.BusinessViewWrapper<?>> wrappers;

  protected BrokerService.ConnectionInfo connectionInfo;

  /**
   * Set after the first successful subscription and never reset, so reconnections do not subscribe
   * again.
   */
  private boolean subscribed;

  /**
   * Once raised by disposeServices, onConnectionLost no longer schedules reconnections.
   */
  private boolean stopConnecting;

  /**
   * Refresh step posted after each publication; the handler runs it after the runnable that
   * inserted the item, so the refresh sees the new row.
   */
  public void run()
  {
    notifyBusinessObjectsChanged(true);
  }

  /**
   * Connects with the subclass client id on port 443; the returned connectionInfo is later used by
   * disconnect, by the subscription and by publishing subclasses.
   */
  public void prepareServices()
      throws LifeCycle.ServiceException
  {
    // We try to setup the connection
    this.connectionInfo = BrokerService.getInstance().connect(getBrokerClientId(), "mqtt.example", 443, this);
  }

  public void disposeServices()
      throws LifeCycle.ServiceException
  {
    // Raised before disconnecting, so that a connection-lost callback fired by the disconnection
    // does not reconnect.
    stopConnecting = true;
    BrokerService.getInstance().disconnect(connectionInfo, this);
  }

  @Override
  public void onRetrieveDisplayObjects()
  {
    super.onRetrieveDisplayObjects();
    // We setup a nice background image
    final BitmapDrawable drawableBitmap = (BitmapDrawable) getResources().getDrawable(R.drawable.sns_filigram);
    drawableBitmap.setGravity(Gravity.CENTER);
    getSmartListView().getListView().setScrollingCacheEnabled(false);
    getSmartListView().getListView().setBackgroundDrawable(drawableBitmap);
    // We fetch the date and time formatting patterns on this Android device
    final String androidDeviceDateFormat = Settings.System.getString(getContentResolver(), Settings.System.DATE_FORMAT);
    final String is12or24 = Settings.System.getString(getContentResolver(), Settings.System.TIME_12_24);
    final boolean use24;
    // Any value other than "24", including null when the setting has never been set, selects the
    // AM/PM pattern.
    if (is12or24 != null && is12or24.equals("24") == true)
    {
      use24 = true;
    }
    else
    {
      use24 = false;
    }
    final String timeDateFormat;
    if (use24 == true)
    {
      // 24-hour format
      timeDateFormat = "HH:mm:ss";
    }
    else
    {
      // AM/PM format
      timeDateFormat = "hh:mm:ss a";
    }
    TIME_FORMAT = new SimpleDateFormat(timeDateFormat);
    // Without a device date pattern, the locale's default date pattern is used; for example, a
    // device pattern "dd/MM/yyyy" with the 24-hour setting gives "dd/MM/yyyy HH:mm:ss".
    DATE_FORMAT = new SimpleDateFormat((androidDeviceDateFormat == null ? ((SimpleDateFormat) SimpleDateFormat.getDateInstance()).toPattern() : androidDeviceDateFormat) + " " + timeDateFormat);
  }

  /**
   * Creates both lists lazily and then returns the same wrappers instance, so items already
   * received survive each refresh.
   */
  public List<? extends DetailsProvider.BusinessViewWrapper<?>> retrieveBusinessObjectsList()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    if (this.messages == null)
    {
      this.messages = new ArrayList<MessagingNotification>();
    }
    if (this.wrappers == null)
    {
      this.wrappers = new ArrayList<DetailsProvider.BusinessViewWrapper<?>>();
    }
    return this.wrappers;
  }

  @Override
  public List<StaticMenuCommand> getMenuCommands()
  {
    // A fresh list on each call, so subclasses can append their own commands after the clear
    // command.
    final List<StaticMenuCommand> menuCommands = new ArrayList<StaticMenuCommand>();
    menuCommands.add(new StaticMenuCommand(getString(R.string.MessagesList_menu_clear), '1', 'c', android.R.drawable.ic_menu_delete, new Commands.StaticEnabledExecutable()
    {
      public void run()
      {
        // Only wrappers is emptied; messages is left as it is.
        wrappers.clear();
        notifyBusinessObjectsChanged(false);
      }
    }));
    return menuCommands;
  }

  public final void onConnectionEstablished(BrokerService.ConnectionInfo connectionInfo)
  {
    // Subscribes once; on failure subscribed stays false, so the next established connection tries
    // again.
    if (this.subscribed == false)
    {
      try
      {
        BrokerService.getInstance().subscribe(connectionInfo, this, getTopic());
        this.subscribed = true;
      }
      catch (BrokerService.BrokerException exception)
      {
        if (log.isWarnEnabled())
        {
          log.warn("Could not subscribe to the topic '" + getTopic() + "'");
        }
        // The toast and the title changes below go through runOnUiThread, so they run on the UI
        // thread whatever thread delivers this callback.
        runOnUiThread(new Runnable()
        {
          public void run()
          {
            Toast.makeText(MessagesListActivity.this, getString(R.string.DataStreaming_toast_topicSubscriptionFailed), Toast.LENGTH_LONG).show();
          }
        });
      }
    }

    // The connected suffix is shown even when the subscription failed.
    runOnUiThread(new Runnable()
    {
      public void run()
      {
        setTitle(getString(getTitleId()) + getString(R.string.MessagesList_connected));
      }
    });
  }

  public final void onConnectionLost(BrokerService.ConnectionInfo connectionInfo)
  {
    if (stopConnecting == false)
    {
      runOnUiThread(new Runnable()
      {
        public void run()
        {
          setTitle(getString(getTitleId()) + getString(R.string.MessagesList_disconnected));
          // The 10 in the toast text matches the 10000 ms period passed to reconnect below.
          Toast.makeText(MessagesListActivity.this, getString(R.string.DataStreaming_toast_reconnection, 10), Toast.LENGTH_SHORT).show();
        }
      });
      final long reconnectionPeriod = 10000;
      BrokerService.getInstance().reconnect(connectionInfo, this, reconnectionPeriod);
    }
  }

  /**
   * Builds the notification for one payload. receivedCalendar is the arrival time, which
   * DataStreamMessage falls back on when the payload holds no valid sent time.
   */
  protected abstract MessagingNotification computeMessage(String payload, Calendar receivedCalendar);

  /**
   * Topic subscribed to on the first established connection.
   */
  protected abstract String getTopic();

  /**
   * Client id passed to connect in prepareServices.
   */
  protected abstract String getBrokerClientId();

  /**
   * String resource used as the title, to which a connected or disconnected suffix is appended.
   */
  protected abstract int getTitleId();

  public final void onPublishArrived(String topic, byte[] payload)
  {
    if (log.isDebugEnabled() == true)
    {
      log.debug("Received a message on topic '" + topic + "'");
    }
    // new String(byte[]) decodes with the platform default charset.
    final String message = new String(payload);
    // The received calendar is the current time. Parsing of the payload waits until the item is
    // first drawn.
    final MessagingNotification messagingNotification = computeMessage(message, new GregorianCalendar());
    // The lists are changed on the UI thread, which draws and clears them, ahead of the refresh
    getHandler().post(new Runnable()
    {
      public void run()
      {
        messages.add(0, messagingNotification);
        wrappers.add(0, new PublicationEventItem(messagingNotification));
      }
    });
    // Posted after the insertion, so the handler's queue runs the refresh second.
    getHandler().post(this);
  }

  /**
   * An abstract class which stores the content of a sent message.
   * 
   */
  protected static abstract class Message
      extends MessagingNotification
  {

    private static final long serialVersionUID = 8364716398837150594L;

    /**
     * Raw text kept so that parse can extract the fields later, on first display.
     */
    protected final String payload;

    protected Message(String payload, Calendar calendar)
    {
      this.payload = payload;
      this.receivedCalendar = calendar;
    }

  }

  /**
   * Holds the widgets of a publication event view.
   * 
   */
  private final static class PublicationEventAttribute
  {

    private final View when;

    private final TextView received;

    private final TextView sent;

    private final TextView title;

    private final TextView text;

    /**
     * The view has to come from the notification_item layout, which holds the five ids looked up
     * here.
     */
    public PublicationEventAttribute(View view)
    {
      this.when = view.findViewById(R.id.when);
      this.received = (TextView) view.findViewById(R.id.received);
      this.sent = (TextView) view.findViewById(R.id.sent);
      this.title = (TextView) view.findViewById(R.id.title);
      this.text = (TextView) view.findViewById(R.id.text);
    }

    /**
     * Relies on onRetrieveDisplayObjects having set DATE_FORMAT and TIME_FORMAT. Received shows
     * date and time, sent only the time.
     */
    public void update(MessagingNotification businessObject, int color)
    {
      when.setBackgroundColor(color);
      received.setText(DATE_FORMAT.format(businessObject.receivedCalendar.getTime()));
      sent.setText(TIME_FORMAT.format(businessObject.sentDate));
      title.setText(businessObject.title);
      text.setText(businessObject.body);
    }

  }

  /**
   * The list item which displays information about a given publication event.
   * 
   */
  protected final static class PublicationEventItem
      extends DetailsProvider.BusinessViewWrapper<MessagingNotification>
  {

    /**
     * White marks a color not yet computed. computeColor never yields white, because blue stays at
     * 234 or below.
     */
    private int color = Color.WHITE;

    public PublicationEventItem(MessagingNotification businessObject)
    {
      super(businessObject);
    }

    @Override
    protected final View createNewView(Activity activity, MessagingNotification businessObject)
    {
      return LayoutInflater.from(activity).inflate(R.layout.notification_item, null);
    }

    @Override
    protected final Object extractNewViewAttributes(Activity activity, View view, MessagingNotification businessObject)
    {
      return new PublicationEventAttribute(view);
    }

    @Override
    protected final void updateView(Activity activity, Object viewAttribute, View convertView, MessagingNotification businessObject, int position)
    {
      // The payload is parsed once, when the item is first drawn, before the client id and
      // displayed fields are read.
      if (businessObject.isAlreadyParsed() == false)
      {
        businessObject.parse();
      }
      // Computed once per item, after parsing, because it needs clientId.
      if (this.color == Color.WHITE)
      {
        computeColor();
      }
      ((PublicationEventAttribute) viewAttribute).update(businessObject, this.color);
    }

    protected final void computeColor()
    {
      // The same client id always gives the same color. The remainder keeps the hash's sign, and
      // cos and sin accept negative values. For a hash of 0: red = (1+1)*64+127 = 255, green =
      // (1+0)*64+127 = 191, blue = (int)(sin(1)*128)+127 = 107+127 = 234.
      final int deviceHashCode = getBusinessObject().clientId.hashCode() % 100000000;
      // Red and green each range from 127 to 255, and blue from 127 to 234, so colors stay light.
      final int red = (int) ((1 + Math.cos(deviceHashCode)) * 64) + 127;
      final int green = (int) ((1 + Math.sin(deviceHashCode)) * 64) + 127;
      final int blue = (int) (Math.abs(Math.sin(Math.cos(deviceHashCode))) * 128) + 127;
      log.debug("deviceId=" + getBusinessObject().clientId + " hashCode=" + deviceHashCode + " red=" + red + " green=" + green + " blue=" + blue);
      this.color = Color.rgb(red, green, blue);
    }

  }

}
