/*
 * Runs in the background, connects to the broker on a worker thread and, after the first
 * connection, subscribes to the "MessagingNotification" topic. Each publication is prepended to an
 * in-memory history and announced by a status-bar notification. The notification's intent carries
 * the whole history to MessagingNotificationActivity. A lost connection is retried every 20
 * seconds until onDestroy raises stopConnecting. onDestroy then unsubscribes if needed,
 * disconnects and clears the static started flag that the activity's menu reads.
 */
package com.talvovel.smarties.module.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;

import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;
import com.talvovel.smarties.R;
import com.talvovel.smarties.bo.MessagingNotification;
import com.talvovel.smarties.service.BrokerService;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * Starts the connection to the [MQTT](http://mqtt.org/) broker. This service simply displays a new notification, when a message is "published" to the broker on the "MessagingNotification" topic.
 * 
 */
public final class MessagingNotificationService
    extends Service
    implements BrokerService.ConnectionListener, BrokerService.PublicationListener
{

  private final static Logger log = LoggerFactory.getInstance(MessagingNotificationService.class);

  /**
   * Static so that the activity can read it without binding. It is true from onCreate until the
   * end of onDestroy.
   */
  private static boolean isStarted = false;

  private BrokerService.ConnectionInfo connectionInfo;

  /**
   * Set after the first successful subscription; onDestroy unsubscribes only when it is true.
   */
  private boolean subscribed;

  private boolean stopConnecting;

  /**
   * History with the newest first. It lives only as long as this service instance, and its size
   * becomes the notification count.
   */
  private final ArrayList<MessagingNotification> messagingNotifications = new ArrayList<MessagingNotification>();

  /**
   * @return <code>true</code> if and only if the service is already started
   */
  public static boolean isStarted()
  {
    return isStarted;
  }

  /**
   * The service is only started, never bound, so no binder is returned.
   */
  @Override
  public IBinder onBind(Intent intent)
  {
    // Nothing to do here
    return null;
  }

  @Override
  public void onCreate()
  {
    if (log.isInfoEnabled())
    {
      log.info("Creating the service");
    }
    super.onCreate();
    MessagingNotificationService.isStarted = true;
    // The connection is set up on a new thread so that onCreate returns without waiting for it.
    new Thread(new Runnable()
    {
      public void run()
      {
        connectionInfo = new BrokerService.ConnectionInfo(BrokerService.CLIENT_ID + "2", "mqtt.example", 443);
        // We try to setup the connection
        BrokerService.getInstance().connect(connectionInfo, MessagingNotificationService.this);
      }
    }).start();
  }

  @Override
  public void onDestroy()
  {
    if (log.isInfoEnabled())
    {
      log.info("Destroying the service");
    }
    try
    {
      // Raised first, so that a connection loss caused by the shutdown does not schedule a
      // reconnection.
      stopConnecting = true;
      if (subscribed == true)
      {
        try
        {
          BrokerService.getInstance().unsubscribe(connectionInfo, this, "MessagingNotification");
        }
        catch (BrokerService.BrokerException exception)
        {
          if (log.isWarnEnabled())
          {
            log.warn("Could not unsubscribe from the topic '" + "MessagingNotification" + "'");
          }
        }
      }
      // Runs even when unsubscribing failed, because that failure is caught above.
      BrokerService.getInstance().disconnect(connectionInfo, this);
    }
    finally
    {
      // In finally, so the flag is cleared and super.onDestroy runs even if disconnect throws.
      MessagingNotificationService.isStarted = false;
      super.onDestroy();
    }
  }

  public void onConnectionEstablished(BrokerService.ConnectionInfo connectionInfo)
  {
    // We subscribe one time on the topic at the initial connection
    if (subscribed == false)
    {
      try
      {
        // On failure subscribed stays false, so the next established connection tries again.
        BrokerService.getInstance().subscribe(connectionInfo, this, "MessagingNotification");
        subscribed = true;
      }
      catch (BrokerService.BrokerException exception)
      {
        if (log.isWarnEnabled())
        {
          log.warn("Could not subscribe to the topic '" + "MessagingNotification" + "'");
        }
      }
    }
  }

  public void onConnectionLost(BrokerService.ConnectionInfo connectionInfo)
  {
    if (stopConnecting == false)
    {
      // We try to reconnect: every 20 seconds
      BrokerService.getInstance().reconnect(connectionInfo, this, 20000);
    }
  }

  public void onPublishArrived(String topic, byte[] payload)
  {
    // The received time is the arrival time; the payload bytes are handed over undecoded.
    final MessagingNotification messagingNotification = new MessagingNotification(payload, new GregorianCalendar());
    messagingNotifications.add(0, messagingNotification);
    final String title = getString(R.string.MessagingNotification_notification_statusBar_title);
    final String notificationTitle = getString(R.string.MessagingNotification_notification_title);
    final String notificationText = messagingNotification.title;
    // The extra holds the history as it stands now. After three publications, for example, it
    // carries three notifications, newest first, and notification.number below is 3.
    final Intent intent = new Intent(this, MessagingNotificationActivity.class).putExtra(MessagingNotificationActivity.MESSAGES, messagingNotifications);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // The title is the ticker text, and the timestamp is the current time.
    final Notification notification = new Notification(R.drawable.smarties_notification, title, System.currentTimeMillis());
    final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
    notification.setLatestEventInfo(this, notificationTitle, notificationText, pendingIntent);
    notification.icon = R.drawable.smarties_notification;
    // The number of events that the notification represents
    notification.number = messagingNotifications.size();
    // The notification is dismissed when clicked, and plays the default sound
    notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
    notification.defaults = Notification.DEFAULT_SOUND;
    // With FLAG_SHOW_LIGHTS set, the LED blinks green, on for 500 ms and off for 1000 ms.
    notification.ledOffMS = 1000;
    notification.ledOnMS = 500;
    notification.ledARGB = Color.GREEN;
    final NotificationManager notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
    // The same identifier is always used, so that the previous notification is replaced
    notificationManager.notify(R.string.SmartiesSplashScreen_notification_statusBar_title, notification);
  }

}
