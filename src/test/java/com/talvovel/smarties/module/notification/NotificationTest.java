package com.talvovel.smarties.module.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talvovel.smarties.R;
import com.talvovel.smarties.SmartiesHost;
import com.talvovel.smarties.bo.MessagingNotification;
import com.talvovel.smarties.service.BrokerService;
import com.talvovel.smarties.service.MqttService;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The messaging, notification service and data streaming modules, through the MQTT broker on this
 * machine: the screens are opened from the modules list, the menus and the Send button are pressed
 * as the user does, and other devices are plain MQTT clients.
 */
@RunWith(RobolectricTestRunner.class)
public final class NotificationTest
{

  /**
   * The screens opened by the test, destroyed after it, which ends their broker connections.
   */
  private final List<ActivityController<?>> activities = new ArrayList<ActivityController<?>>();

  /**
   * The clients standing for other devices, closed after the test.
   */
  private final List<MqttClient> clients = new ArrayList<MqttClient>();

  private ServiceController<MessagingNotificationService> service;

  @Before
  public void setUp()
      throws Exception
  {
    SmartiesHost.setUp();
  }

  @After
  public void tearDown()
      throws Exception
  {
    Collections.reverse(activities);
    for (ActivityController<?> activity : activities)
    {
      activity.pause().stop().destroy();
    }
    for (MqttClient client : clients)
    {
      if (client.isConnected() == true)
      {
        client.disconnect();
      }
      client.close();
    }
    if (service != null)
    {
      service.destroy();
    }
  }

  /**
   * Messaging: the screen connects and says so, Send publishes client id, title, sent millis and
   * text, the message comes back as a row with both times, title and text, and Clear empties the
   * list; an empty title travels as a space.
   */
  @Test
  public void messaging()
      throws Exception
  {
    final List<String> payloads = listen("MessagingNotification");
    final MessagingNotificationActivity activity = (MessagingNotificationActivity) open(R.string.Modules_messaginNotificationTitle).get();
    assertEquals("Messaging (connected)", activity.getTitle().toString());

    send(activity, "Hello", "Hi there");
    final String payload = received(payloads);
    final String[] fields = payload.split("-");
    assertEquals(SmartiesHost.DEVICE_ID + "2-Hello-" + fields[2] + "-Hi there", payload);
    final View row = row(activity, "Hello");
    assertEquals("Hi there", text(row, R.id.text));
    assertEquals(new SimpleDateFormat("hh:mm:ss a").format(new Date(Long.parseLong(fields[2]))), text(row, R.id.sent));
    final String datePattern = ((SimpleDateFormat) SimpleDateFormat.getDateInstance()).toPattern();
    assertEquals(new SimpleDateFormat(datePattern + " hh:mm:ss a").format(activity.messages.get(0).receivedCalendar.getTime()), text(row, R.id.received));
    // A message whose title is empty reads back whole
    final MessagingNotification untitled = new MessagingNotification(new MessagingNotification("id", "", "text").toMessage(), null);
    assertEquals(Arrays.asList(" ", "text"), Arrays.asList(untitled.title, untitled.body));

    activity.onOptionsItemSelected(SmartiesHost.menuItem(activity, R.string.MessagesList_menu_clear));
    assertEquals(0, titles(activity).size());
  }

  /**
   * Messaging without a broker: the screen says it is disconnected and will reconnect, Send fails
   * with its toast; once the broker answers the screen reconnects by itself, an empty title is
   * refused with its toast and sends nothing, and a titled message goes through again.
   */
  @Test
  public void messagingWithoutBroker()
      throws Exception
  {
    final String broker = System.getProperty("smarties.mqtt.broker");
    final MessagingNotificationActivity activity;
    try
    {
      System.setProperty("smarties.mqtt.broker", "127.0.0.1:1");
      activity = (MessagingNotificationActivity) open(R.string.Modules_messaginNotificationTitle).get();
      assertEquals("Connection lost: trying again in 10 seconds", ShadowToast.getTextOfLatestToast());
      assertEquals("Messaging (disconnected)", activity.getTitle().toString());
      send(activity, "Lost", "never sent");
      assertEquals("The message could not be sent.", ShadowToast.getTextOfLatestToast());
    }
    finally
    {
      System.setProperty("smarties.mqtt.broker", broker);
    }
    waitForTitle(activity, "Messaging (connected)");

    final List<String> payloads = listen("MessagingNotification");
    send(activity, "", "no title");
    assertEquals("Please give your message a title.", ShadowToast.getTextOfLatestToast());
    send(activity, "Back", "again");
    assertTrue(received(payloads).contains("-Back-"));
    row(activity, "Back");
  }

  /**
   * Notification service: the menu's start runs the service, which posts one notification for the
   * first message and updates it for the next (count, title); the notification opens the messaging
   * screen with the messages received so far; the menu's stop ends the service, and a message after
   * it updates no notification.
   */
  @Test
  public void notificationService()
      throws Exception
  {
    final MessagingNotificationActivity activity = (MessagingNotificationActivity) open(R.string.Modules_messaginNotificationTitle).get();
    final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
    final MenuItem start = SmartiesHost.menuItem(activity, R.string.MessagingNotification_menu_start);
    assertEquals(true, start.isEnabled());
    activity.onOptionsItemSelected(start);
    assertEquals("Notification service started", ShadowToast.getTextOfLatestToast());
    service = Robolectric.buildService(MessagingNotificationService.class, application.getNextStartedService()).create();

    final ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    final int id = R.string.SmartiesSplashScreen_notification_statusBar_title;
    // The service subscribes on its own thread: the first message is sent again until it gets one
    SmartiesHost.waitFor("the first notification", 30000, new Callable<Boolean>()
    {
      private long sent;

      public Boolean call()
      {
        if (notifications.getNotification(id) != null)
        {
          return true;
        }
        if (System.currentTimeMillis() - sent > 3000)
        {
          sent = System.currentTimeMillis();
          send(activity, "First", "one");
        }
        return false;
      }
    });
    assertEquals(1, notifications.getNotification(id).number);
    send(activity, "Second", "two");
    SmartiesHost.waitFor("the notification to count two messages", 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return notifications.getNotification(id).number == 2;
      }
    });
    final Notification notification = notifications.getNotification(id);
    assertEquals("Second", shadowOf(notification).getContentText().toString());

    notification.contentIntent.send();
    final MessagingNotificationActivity opened = (MessagingNotificationActivity) next().get();
    row(opened, "First");
    assertEquals(Arrays.asList("Second", "First"), titles(opened));

    final MenuItem stop = SmartiesHost.menuItem(opened, R.string.MessagingNotification_menu_stop);
    assertEquals(true, stop.isEnabled());
    opened.onOptionsItemSelected(stop);
    assertEquals("Notification service stopped", ShadowToast.getTextOfLatestToast());
    assertEquals(MessagingNotificationService.class.getName(), application.getNextStoppedService().getComponent().getClassName());
    service.destroy();
    service = null;
    send(opened, "After stop", "three");
    row(opened, "After stop");
    assertEquals(2, notifications.getNotification(id).number);
    assertEquals(true, SmartiesHost.menuItem(opened, R.string.MessagingNotification_menu_start).isEnabled());
  }

  /**
   * Data streaming with the settings' broker logging turned on from its menu: the logger shares the
   * screen's broker client, so the screen stays connected and shows its own start as a
   * "DataStreaming" row. Under two broker names the two clients, with one client id, drop each
   * other.
   */
  @Test
  public void dataStreaming()
      throws Exception
  {
    final ActivityController<?> dataStreaming = open(R.string.Modules_dataStreamingTitle);
    final DataStreamingActivity activity = (DataStreamingActivity) dataStreaming.get();
    assertEquals("Data streaming (connected)", activity.getTitle().toString());

    activity.onOptionsItemSelected(SmartiesHost.menuItem(activity, R.string.Modules_menu_settings));
    dataStreaming.pause().stop();
    final ActivityController<?> settings = next();
    activities.remove(settings);
    final ListView preferences = ((PreferenceActivity) settings.get()).getListView();
    preferences.performItemClick(preferences.getAdapter().getView(0, null, preferences), 0, 0);
    settings.pause().stop().destroy();
    dataStreaming.restart().resume();

    // The logger connects in the background: the screen is left and shown again until it has
    SmartiesHost.waitFor("the screen's own start", 30000, new Callable<Boolean>()
    {
      public Boolean call()
          throws Exception
      {
        if (titles(activity).contains("DataStreaming") == true)
        {
          return true;
        }
        Thread.sleep(1000);
        dataStreaming.pause().stop().restart().resume();
        return false;
      }
    });
    assertEquals("Data streaming (connected)", activity.getTitle().toString());
    assertEquals(null, ShadowToast.getTextOfLatestToast());
  }

  /**
   * Data streaming: when the connection drops (another client takes its client id) the screen says
   * it reconnects, then reconnects by itself and shows the LifeCycle events published after, titled
   * with the activity name less "Activity", sent at a time of hours 1 to 12, minutes and seconds.
   */
  @Test
  public void dataStreamingReconnects()
      throws Exception
  {
    final DataStreamingActivity activity = (DataStreamingActivity) open(R.string.Modules_dataStreamingTitle).get();
    client(SmartiesHost.DEVICE_ID);
    waitForTitle(activity, "Data streaming (disconnected)");
    assertEquals("Connection lost: trying again in 10 seconds", ShadowToast.getTextOfLatestToast());
    waitForTitle(activity, "Data streaming (connected)");

    final long halfPastNoon = new GregorianCalendar(2011, 2, 13, 12, 30, 40).getTimeInMillis();
    client("other-device").publish("LifeCycle", new MqttMessage(("other-onStart-GalleryActivity-" + halfPastNoon + "-4096").getBytes()));
    assertEquals("12:30:40 PM", text(row(activity, "Gallery"), R.id.sent));
  }

  /**
   * A listener which subscribes again to a topic, after its last listener unsubscribed, gets the
   * messages of that topic.
   */
  @Test
  public void subscribeAgain()
      throws Exception
  {
    final List<String> payloads = Collections.synchronizedList(new ArrayList<String>());
    final class Listener
        implements BrokerService.ConnectionListener, BrokerService.PublicationListener
    {

      public void onConnectionEstablished(BrokerService.ConnectionInfo connectionInfo)
      {
      }

      public void onConnectionLost(BrokerService.ConnectionInfo connectionInfo)
      {
      }

      public void onPublishArrived(String topic, byte[] payload)
      {
        payloads.add(new String(payload));
      }

    }
    final Listener listener = new Listener();
    final BrokerService broker = BrokerService.getInstance();
    final BrokerService.ConnectionInfo connection = broker.connect("subscribeAgain", "mqtt.example", 443, listener);
    broker.subscribe(connection, listener, "Again");
    broker.unsubscribe(connection, listener, "Again");
    broker.subscribe(connection, listener, "Again");
    client("other-device").publish("Again", new MqttMessage("back".getBytes()));
    assertEquals("back", received(payloads));
    broker.disconnect(connection, listener);
  }

  /**
   * MqttService connects again, as asked, each time the connection drops; disconnected once it has
   * dropped, it cancels the reconnection asked for and stays disconnected.
   */
  @Test
  public void mqttServiceReconnects()
      throws Exception
  {
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    final MqttService.OnConnection listener = new MqttService.OnConnection()
    {

      public void onConnectionEstablished()
      {
        events.add("established");
      }

      public void onConnectionLost()
      {
        events.add("lost");
      }

    };
    final MqttService service = MqttService.getInstance("mqttService");
    service.connectToBroker(listener, "mqtt.example", 443);
    for (int drop = 1; drop <= 3; drop++)
    {
      // Another client with the same client id takes the connection over
      client("mqttService");
      waitForEvents(events, "lost", drop);
      service.reconnect(drop < 3 ? 100 : 1000);
      if (drop < 3)
      {
        waitForEvents(events, "established", drop + 1);
      }
    }
    service.disconnectFromBroker(listener);
    Thread.sleep(2000);
    assertEquals(null, service.mqttClient);
  }

  /**
   * Waits until the event has come that many times.
   */
  private static void waitForEvents(final List<String> events, final String event, final int count)
      throws Exception
  {
    SmartiesHost.waitFor(count + " " + event, 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return Collections.frequency(events, event) == count;
      }
    });
  }

  /**
   * Launches the app, taps the module of the given title in the modules list and returns its screen.
   */
  private ActivityController<?> open(int titleId)
      throws Exception
  {
    final ListView list = SmartiesHost.modulesList(SmartiesHost.launch()).getSmartListView().getListView();
    final String title = RuntimeEnvironment.getApplication().getString(titleId);
    for (int position = 0; position < list.getAdapter().getCount(); position++)
    {
      final View view = list.getAdapter().getView(position, null, list);
      if (text(view, R.id.title).equals(title) == true)
      {
        list.performItemClick(view, position, position);
        return next();
      }
    }
    throw new AssertionError("No module " + title);
  }

  /**
   * Waits for the next activity the app starts and creates, starts and resumes it.
   */
  private ActivityController<?> next()
      throws Exception
  {
    final Intent[] intent = new Intent[1];
    SmartiesHost.waitFor("an activity to start", 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent[0] != null;
      }
    });
    @SuppressWarnings("unchecked")
    final Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent[0].getComponent().getClassName());
    final ActivityController<?> controller = Robolectric.buildActivity(activityClass, intent[0]).setup();
    activities.add(controller);
    return controller;
  }

  /**
   * Types the title and the text in the footer and presses Send.
   */
  private static void send(MessagingNotificationActivity activity, String title, String text)
  {
    final View footer = (View) activity.findViewById(R.id.send).getParent();
    ((EditText) footer.findViewById(R.id.title)).setText(title);
    ((EditText) footer.findViewById(R.id.text)).setText(text);
    footer.findViewById(R.id.send).performClick();
  }

  /**
   * @return the titles of the rows, from the top
   */
  private static List<String> titles(MessagesListActivity activity)
  {
    final ListView list = activity.getSmartListView().getListView();
    final List<String> titles = new ArrayList<String>();
    for (int position = 0; position < list.getAdapter().getCount(); position++)
    {
      titles.add(text(list.getAdapter().getView(position, null, list), R.id.title));
    }
    return titles;
  }

  private static String text(View row, int id)
  {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  /**
   * Waits until the title of the screen reads the given one.
   */
  private static void waitForTitle(final Activity activity, final String title)
      throws Exception
  {
    SmartiesHost.waitFor(title, 30000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return activity.getTitle().toString().equals(title);
      }
    });
  }

  /**
   * @return the row of the given title, once it shows
   */
  private static View row(final MessagesListActivity activity, final String title)
      throws Exception
  {
    SmartiesHost.waitFor("the row " + title, 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return titles(activity).contains(title);
      }
    });
    final ListView list = activity.getSmartListView().getListView();
    return list.getAdapter().getView(titles(activity).indexOf(title), null, list);
  }

  /**
   * Waits for the first payload another device gets, and returns it.
   */
  private static String received(final List<String> payloads)
      throws Exception
  {
    SmartiesHost.waitFor("a message at another device", 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return payloads.isEmpty() == false;
      }
    });
    return payloads.get(0);
  }

  /**
   * @return a client of the broker, standing for another device
   */
  private MqttClient client(String clientId)
      throws Exception
  {
    final MqttClient client = new MqttClient("tcp://" + System.getProperty("smarties.mqtt.broker"), clientId, new MemoryPersistence());
    clients.add(client);
    client.connect();
    return client;
  }

  /**
   * @return the payloads another device gets from now on on the topic
   */
  private List<String> listen(String topic)
      throws Exception
  {
    final List<String> payloads = Collections.synchronizedList(new ArrayList<String>());
    client("listener").subscribe(topic, 0, new IMqttMessageListener()
    {
      public void messageArrived(String topic, MqttMessage message)
      {
        payloads.add(new String(message.getPayload()));
      }
    });
    return payloads;
  }

}
