package com.talvovel.smarties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.ListView;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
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
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The settings: the "logActivityOnBroker" setting starts and stops the logger which publishes
 * each activity start on the LifeCycle topic of the broker, which a client of the test's own
 * listens to.
 */
@RunWith(RobolectricTestRunner.class)
public final class BrokerLoggerTest
{

  /**
   * What the logger publishes when ThemeActivity starts.
   */
  private static final Pattern THEME_START = Pattern.compile(SmartiesHost.DEVICE_ID + "-onStart-ThemeActivity-(\\d+)-(\\d+)");

  /**
   * The payloads received on the LifeCycle topic.
   */
  private final List<String> publications = new CopyOnWriteArrayList<String>();

  /**
   * The test's own client of the broker, subscribed to the LifeCycle topic.
   */
  private MqttClient subscriber;

  @Before
  public void setUp()
      throws Exception
  {
    SmartiesHost.setUp();
    subscriber = new MqttClient("tcp://" + System.getProperty("smarties.mqtt.broker"), "BrokerLoggerTest", new MemoryPersistence());
    subscriber.setCallback(new MqttCallback()
    {
      public void connectionLost(Throwable cause)
      {
      }

      public void messageArrived(String topic, MqttMessage message)
      {
        publications.add(new String(message.getPayload()));
      }

      public void deliveryComplete(IMqttDeliveryToken token)
      {
      }
    });
    subscriber.connect();
    subscriber.subscribe("LifeCycle");
  }

  @After
  public void tearDown()
      throws Exception
  {
    subscriber.disconnect();
    subscriber.close();
  }

  /**
   * Checking the setting and leaving the screen makes each activity start published as
   * "<device id>-onStart-<Activity>-<millis>-<bytes>"; unchecking it stops that; with the setting
   * checked, the start-up of the application starts the logger by itself.
   */
  @Test
  public void logActivityOnBroker()
      throws Exception
  {
    final ModulesGroupActivity modules = SmartiesHost.launch();
    toggleSetting(modules, true);
    waitForTheLogger();
    final long before = System.currentTimeMillis();
    openTheme(modules);
    final Matcher matcher = waitForThemeStart();
    assertTrue(Long.parseLong(matcher.group(1)) >= before && Long.parseLong(matcher.group(1)) <= System.currentTimeMillis());

    toggleSetting(modules, false);
    publications.clear();
    openTheme(modules);
    Thread.sleep(2000);
    ShadowLooper.idleMainLooper();
    assertEquals(0, publications.size());

    // The application's start-up, which Android runs at each launch, runs again with the setting checked
    final Application application = RuntimeEnvironment.getApplication();
    PreferenceManager.getDefaultSharedPreferences(application).edit().putBoolean("logActivityOnBroker", true).commit();
    application.onCreate();
    waitForTheLogger();
    openTheme(SmartiesHost.launch());
    waitForThemeStart();
  }

  /**
   * Opens the settings from the options menu, taps the check box, which must then show the given
   * state, and leaves the screen.
   */
  private void toggleSetting(ModulesGroupActivity modules, boolean checked)
      throws Exception
  {
    final Menu menu = new RoboMenu(modules);
    modules.onCreateOptionsMenu(menu);
    modules.onOptionsItemSelected(menu.getItem(0));
    final ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
    final ListView list = controller.get().getListView();
    list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    assertEquals(checked, ((CheckBox) list.getAdapter().getView(0, null, list).findViewById(android.R.id.checkbox)).isChecked());
    controller.pause().stop().destroy();
  }

  /**
   * Taps the theme module in the list, and starts its activity.
   */
  private static void openTheme(ModulesGroupActivity modules)
      throws Exception
  {
    final ListView list = SmartiesHost.modulesList(modules).getSmartListView().getListView();
    list.performItemClick(list.getAdapter().getView(8, null, list), 8, 8);
    SmartiesHost.startNext();
  }

  /**
   * Waits until the logger, which connects on a worker thread once started, is connected.
   */
  private static void waitForTheLogger()
      throws Exception
  {
    final Field connected = SmartiesApplication.BROKER_LOGGER.getClass().getDeclaredField("brokerConnectionOk");
    connected.setAccessible(true);
    SmartiesHost.waitFor("the broker logger to connect", 20000, new Callable<Boolean>()
    {
      public Boolean call()
          throws Exception
      {
        return connected.getBoolean(SmartiesApplication.BROKER_LOGGER);
      }
    });
  }

  /**
   * Waits for the publication of the start of ThemeActivity, and returns its match.
   */
  private Matcher waitForThemeStart()
      throws Exception
  {
    final Matcher[] matcher = new Matcher[1];
    SmartiesHost.waitFor("the start of ThemeActivity on the broker", 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        for (String publication : publications)
        {
          matcher[0] = THEME_START.matcher(publication);
          if (matcher[0].matches() == true)
          {
            return true;
          }
        }
        return false;
      }
    });
    return matcher[0];
  }

}
