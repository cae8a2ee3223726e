package com.talvovel.smarties;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * The host's part, which a device and its network give the app and Robolectric does not: storage
 * mounted, a device id, the SDK-sandbox flag turned off so that LocalActivityManager can start the
 * activities of a group, and the stand-in web server and MQTT broker on this machine, which Java's
 * proxy setting and the "smarties.mqtt.broker" property point the app at.
 */
public final class SmartiesHost
{

  /**
   * The device id TelephonyManager answers.
   */
  public static final String DEVICE_ID = "356938035643809";

  /**
   * Answers the device id from the start, before the application's own start-up reads it.
   */
  @Implements(TelephonyManager.class)
  public static final class Device
      extends ShadowTelephonyManager
  {
    @Implementation
    @Override
    protected String getDeviceId()
    {
      return SmartiesHost.DEVICE_ID;
    }
  }

  /**
   * The device's wallpaper, which Robolectric 4.18.1 does not give at SDK 35 (its own shadow needs
   * a class of SDK 36): it gives no desired size and keeps the bitmap set.
   */
  @Implements(WallpaperManager.class)
  public static final class Wallpaper
  {

    /**
     * The bitmap last set as wallpaper.
     */
    public static Bitmap bitmap;

    @Implementation
    protected int getDesiredMinimumWidth()
    {
      return 0;
    }

    @Implementation
    protected int getDesiredMinimumHeight()
    {
      return 0;
    }

    @Implementation
    protected int setBitmap(Bitmap fullImage, Rect visibleCropHint, boolean allowBackup, int which)
    {
      Wallpaper.bitmap = fullImage;
      return 1;
    }

  }

  /**
   * Called before each test and by the start command, inside Robolectric, before any activity
   * starts.
   */
  public static void setUp()
      throws Exception
  {
    final Field field = com.android.sdksandbox.flags.Flags.class.getDeclaredField("FEATURE_FLAGS");
    field.setAccessible(true);
    field.set(null, Proxy.newProxyInstance(SmartiesHost.class.getClassLoader(), new Class<?>[] { com.android.sdksandbox.flags.FeatureFlags.class },
        new InvocationHandler()
        {
          public Object invoke(Object proxy, Method method, Object[] arguments)
          {
            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
          }
        }));
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    startStandIns();
  }

  /**
   * Launches the app as Android does, from the launcher intent to the splash screen, and returns
   * the modules screen it moves on to, once its list shows.
   */
  public static ModulesGroupActivity launch()
      throws Exception
  {
    final Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.talvovel.smarties");
    Robolectric.buildActivity(SmartiesSplashScreenActivity.class, launcher).setup();
    final ModulesGroupActivity modules = (ModulesGroupActivity) startNext();
    SmartiesHost.waitFor("the modules list", 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        final ListView list = modulesList(modules).getSmartListView().getListView();
        return list.getAdapter() != null && list.getAdapter().getCount() > 0;
      }
    });
    return modules;
  }

  /**
   * The list of modules, hosted by the modules screen.
   */
  public static ModulesActivity modulesList(ModulesGroupActivity modules)
  {
    return (ModulesActivity) modules.getLocalActivityManager().getActivity(ModulesActivity.class.getName());
  }

  /**
   * Waits for the next activity the app starts, wherever from, then creates, starts and resumes it
   * as Android would, and returns it.
   */
  public static Activity startNext()
      throws Exception
  {
    final Intent next = nextIntent();
    @SuppressWarnings("unchecked")
    final Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
    return Robolectric.buildActivity(activityClass, next).setup().get();
  }

  /**
   * The command of that title in the activity's options menu, as a press on the menu key shows it.
   */
  public static MenuItem menuItem(Activity activity, int titleId)
  {
    final Menu menu = new RoboMenu(activity);
    activity.onCreateOptionsMenu(menu);
    activity.onPrepareOptionsMenu(menu);
    for (int index = 0; index < menu.size(); index++)
    {
      if (menu.getItem(index).getTitle().toString().equals(activity.getString(titleId)) == true)
      {
        return menu.getItem(index);
      }
    }
    throw new AssertionError("No command " + activity.getString(titleId));
  }

  /**
   * Chooses the command of that title in the activity's options menu, which must be enabled.
   */
  public static void menu(Activity activity, int titleId)
  {
    final MenuItem item = menuItem(activity, titleId);
    if (item.isEnabled() == false)
    {
      throw new AssertionError("Disabled command " + activity.getString(titleId));
    }
    activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
  }

  /**
   * Waits for the next intent the app starts an activity with, wherever from, and returns it.
   */
  public static Intent nextIntent()
      throws Exception
  {
    final ShadowApplication application = Shadows.shadowOf(RuntimeEnvironment.getApplication());
    final Intent[] next = new Intent[1];
    waitFor("an activity to start", 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        next[0] = application.getNextStartedActivity();
        return next[0] != null;
      }
    });
    return next[0];
  }

  /**
   * Runs the UI thread's pending work until the condition holds, or fails after the timeout.
   */
  public static void waitFor(String what, long timeoutMillis, Callable<Boolean> condition)
      throws Exception
  {
    final long end = System.currentTimeMillis() + timeoutMillis;
    while (true)
    {
      ShadowLooper.idleMainLooper();
      if (condition.call() == true)
      {
        return;
      }
      if (System.currentTimeMillis() > end)
      {
        throw new AssertionError("Timed out waiting for " + what);
      }
      Thread.sleep(20);
    }
  }

  /**
   * Starts the web server and the broker once per process: the system properties they set tell a
   * later sandbox that they run already.
   */
  private static synchronized void startStandIns()
      throws Exception
  {
    if (System.getProperty("http.proxyPort") != null)
    {
      return;
    }
    final int webPort = standin.WebStandIn.start(new File("stubs/standin/data")).getAddress().getPort();
    final int brokerPort = freePort();
    final Properties properties = new Properties();
    properties.setProperty("host", "127.0.0.1");
    properties.setProperty("port", Integer.toString(brokerPort));
    properties.setProperty("allow_anonymous", "true");
    properties.setProperty("persistence_enabled", "false");
    properties.setProperty("telemetry_enabled", "false");
    new io.moquette.broker.Server().startServer(new io.moquette.broker.config.MemoryConfig(properties));
    System.setProperty("smarties.mqtt.broker", "127.0.0.1:" + brokerPort);
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", Integer.toString(webPort));
  }

  private static int freePort()
      throws Exception
  {
    final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    try
    {
      return socket.getLocalPort();
    }
    finally
    {
      socket.close();
    }
  }

}
