/*
 * Configures the application in onCreateCustom: two database-backed caches in one external-storage
 * folder and the image memory limits. It then runs background start-up on the low-priority pool,
 * which starts the analytics tracker, sets the broker client id and optionally starts the broker
 * logger. It also supplies image-loading instructions backed by persistence instance 1, a
 * redirector that sends activities to the splash screen until that screen is initialized, and an
 * interceptor that passes lifecycle events to the broker logger and the Flurry session calls. The
 * broker logger is a single static instance shared with SettingsActivity and stopped on
 * termination.
 */
package com.talvovel.smarties;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.cache.Persistence;
import com.talvovel.droid4me.ext.app.SmartApplication;
import com.talvovel.droid4me.ext.cache.DbPersistence;
import com.talvovel.droid4me.ext.download.AdvancedImageDownloader;
import com.talvovel.droid4me.ext.download.BasisImageDownloader;
import com.talvovel.droid4me.ext.download.ImageDownloader;
import com.talvovel.smarties.service.BrokerService;

import dalvik.system.VMRuntime;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class SmartiesApplication
    extends SmartApplication
    implements Runnable
{

  /**
   * Reads images from, and stores downloaded images into, persistence instance 1, the second of
   * the two caches configured in onCreateCustom.
   */
  public static class CacheInstructions
      extends AdvancedImageDownloader.AdvancedAbstractInstructions
  {
    @Override
    public final InputStream getInputStream(String ignoredImageUid, Object ignoredImageSpecs, String actualImageUrl,
        BasisImageDownloader.InputStreamDownloadInstructor ignoredInputStreamDownloader)
        throws IOException
    {
      return Persistence.getInstance(1).getRawInputStream(actualImageUrl);
    }

    @Override
    public InputStream onInputStreamDownloaded(String ignoredImageUid, Object ignoredImageSpecs, String actualImageUrl,
        InputStream inputStream)
    {
      // Returns the cache's stream in place of the downloaded one.
      return Persistence.getInstance(1).cacheInputStream(actualImageUrl, inputStream);
    }
  }

  public static class CrossFadeInstructions
      extends CacheInstructions
  {
    @Override
    public boolean hasTemporaryImage(String actualImageUrl, Object imageSpecs)
    {
      // Claims a temporary image for every URL; the loading image is set only when specs are
      // given.
      return true;
    }

    @Override
    public void onBindTemporaryImage(ImageView imageView, String actualImageUrl, Object imageSpecs)
    {
      if (imageSpecs != null)
      {
        // Specs are cast to TemporaryAndNoImageSpecs, so specs of any other type throw
        // ClassCastException.
        imageView.setImageResource(((AdvancedImageDownloader.TemporaryAndNoImageSpecs) imageSpecs).loadingImageResourceId);
      }
    }

    @Override
    public boolean onBindImage(boolean asynchronous, ImageView imageView, Bitmap bitmap, String actualImageUrl,
        Object imageSpecs)
    {
      final boolean bound;
      // Only asynchronous loads are bound here, and they return true. Synchronous loads return
      // false without touching the view.
      if (asynchronous)
      {
        if (imageSpecs != null)
        {
          // Cross-fades from the loading image to the bitmap over 500 ms. With cross-fade enabled,
          // the first layer fades out while the second fades in.
          final TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{imageView.getResources().getDrawable(
              ((AdvancedImageDownloader.TemporaryAndNoImageSpecs) imageSpecs).loadingImageResourceId), new BitmapDrawable(bitmap)});
          imageView.setImageDrawable(transitionDrawable);
          transitionDrawable.setCrossFadeEnabled(true);
          transitionDrawable.startTransition(500);
        }
        else
        {
          imageView.setImageBitmap(bitmap);
        }
        bound = true;
      }
      else
      {
        bound = false;
      }
      return bound;
    }
  }

  /**
   * Publishes activity start events to the broker. Publishing is gated by brokerConnectionOk,
   * which the connection callbacks set and clear.
   */
  static final class ActivityBrokerLogger
      implements BrokerService.ConnectionListener
  {

    private boolean brokerConnectionOk;

    private BrokerService.ConnectionInfo connectionInfo;

    public void start()
    {
      // Does nothing while the connection is flagged ok. Otherwise it connects on the low-priority
      // pool, off the caller's thread.
      if (brokerConnectionOk == false)
      {
        connectionInfo = new BrokerService.ConnectionInfo(BrokerService.CLIENT_ID, "mqtt.example", 443);
        AppPublics.LOW_PRIORITY_THREAD_POOL.execute(null, new Runnable()
        {
          public void run()
          {
            BrokerService.getInstance().connect(connectionInfo, ActivityBrokerLogger.this);
          }
        });
      }
    }

    public void stop()
    {
      // Acts only after start has created connection info. Clearing both fields makes log a no-op
      // until a new connection is established.
      if (connectionInfo != null)
      {
        BrokerService.getInstance().disconnect(connectionInfo, this);
        connectionInfo = null;
        brokerConnectionOk = false;
      }
    }

    public void onConnectionEstablished(BrokerService.ConnectionInfo connectionInfo)
    {
      brokerConnectionOk = true;
    }

    public void onConnectionLost(BrokerService.ConnectionInfo connectionInfo)
    {
      brokerConnectionOk = false;
      // Flags the connection down so log stops publishing, then asks the broker service to
      // reconnect with a 30000 delay argument.
      BrokerService.getInstance().reconnect(connectionInfo, this, 30000);
    }

    public void log(Activity activity, ActivityController.Interceptor.InterceptorEvent event)
    {
      // Only onStart events are published, as CLIENT_ID-event-SimpleClassName-GMT millis-external
      // bytes allocated. A publish failure is swallowed, so logging never disturbs the activity.
      if (brokerConnectionOk == true && event == ActivityController.Interceptor.InterceptorEvent.onStart)
      {
        try
        {
          BrokerService.getInstance()
              .publish(
                  connectionInfo,
                  "LifeCycle",
                  new StringBuilder(BrokerService.CLIENT_ID).append("-").append(event.toString()).append("-").append(activity.getClass().getSimpleName())
                      .append("-").append(new GregorianCalendar(TimeZone.getTimeZone("GMT")).getTimeInMillis()).append("-")
                      .append(VMRuntime.getRuntime().getExternalBytesAllocated()).toString());
        }
        catch (BrokerService.BrokerException exception)
        {
          // We ignore the error
        }
      }
    }

  }

  public final static BasisImageDownloader.Instructions CACHE_IMAGE_INSTRUCTIONS = new CacheInstructions();

  /**
   * Single logger instance shared with SettingsActivity, which starts or stops it when the
   * preference changes.
   */
  static final ActivityBrokerLogger BROKER_LOGGER = new ActivityBrokerLogger();

  /**
   * Process name of the first activity the redirector resolves, cached once found. It stays null
   * if the lookup fails, and the splash check still runs in that case.
   */
  protected Object processName;

  /**
   * A trick which allows to load the image using distinct instructions, depending whether it is proposed in the cache, or not.
   * <p>
   * The instructions use a cross fade effect.
   * </p>
   */
  public static final BasisImageDownloader.Instructions IMAGE_INSTRUCTIONS = new CrossFadeInstructions();

  /**
   * Runs on the low-priority pool, queued from onCreateCustom. The broker client id is set from
   * the telephony device id before the logger may start, because start puts CLIENT_ID into the
   * connection info and log puts it into every message.
   */
  public void run()
  {
    GoogleAnalyticsTracker.getInstance().start("YOUR_GOOGLE_ANALYTICS_ID", getApplicationContext());

    // Defines the CLIENT_ID of the broker connection, if used
    final String deviceUid = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    BrokerService.CLIENT_ID = deviceUid;

    if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("logActivityOnBroker", false))
    {
      BROKER_LOGGER.start();
    }
  }

  @Override
  protected int getLogLevel()
  {
    // Only error-level messages are logged.
    return Log.ERROR;
  }

  @Override
  protected I18N getI18N()
  {
    return new I18N(getText(R.string.problem), getText(R.string.unavailableService), getText(R.string.unavailableItem), getText(R.string.connectivityProblem),
        getText(R.string.unhandledProblem));
  }

  @Override
  protected I18NExt getI18NExt()
  {
    return new I18NExt(getString(R.string.applicationName), getText(R.string.dialogButton_unhandledProblem),
        getString(R.string.progressDialogMessage_unhandledProblem));
  }

  @Override
  protected String getLogReportRecipient()
  {
    return "android@vendor.example";
  }

  @Override
  protected void onCreateCustom()
  {
    super.onCreateCustom();

    String applicationName;
    try
    {
      // The application label names the external-storage folder; the string resource is the
      // fallback when the package info is missing.
      applicationName = getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(getPackageName(), 0)).toString();
    }
    catch (final PackageManager.NameNotFoundException exception)
    {
      if (log.isWarnEnabled())
      {
        log.warn("Cannot find the application info");
      }
      applicationName = getString(R.string.applicationName);
    }
    final File contentsDirectory = new File(Environment.getExternalStorageDirectory(), applicationName);
    // Both caches share one directory and one database file and differ only by table, data and
    // images. Each array has two entries, matching CACHES_COUNT.
    Persistence.CACHE_DIRECTORY_PATHS = new String[] {
      contentsDirectory.getAbsolutePath(),
      contentsDirectory.getAbsolutePath()
    };

    DbPersistence.FILE_NAMES = new String[] {
      "cache.db",
      "cache.db"
    };
    DbPersistence.TABLE_NAMES =
        new String[] {
          "data",
          "images"
        };
    Persistence.CACHES_COUNT = 2;
    Persistence.IMPLEMENTATION_FQN = DbPersistence.class.getName();

    // Image memory is capped at 7 MiB (7340032 bytes), with a low water mark of 2 MiB (2097152
    // bytes).
    ImageDownloader.USE_REFERENCES = false;
    ImageDownloader.MAX_MEMORY_IN_BYTES = 7 * 1024 * 1024;
    ImageDownloader.LOW_LEVEL_MEMORY_WATER_MARK_IN_BYTES = 2 * 1024 * 1024;

    // Queued after the persistence and image settings above are assigned.
    AppPublics.LOW_PRIORITY_THREAD_POOL.execute(null, this);
  }

  @Override
  public void onTerminate()
  {
    try
    {
      // stop disconnects only if the logger was started; super.onTerminate runs regardless.
      BROKER_LOGGER.stop();
    }
    finally
    {
      super.onTerminate();
    }
  }

  @Override
  protected ActivityController.Redirector getActivityRedirector()
  {
    return new ActivityController.Redirector()
    {

      public Intent getRedirection(Activity activity)
      {
        // The package lookup runs only until a process name is found.
        if (processName == null)
        {
          try
          {
            processName = getPackageManager().getActivityInfo(activity.getComponentName(), 0).processName;
          }
          catch (PackageManager.NameNotFoundException exception)
          {
            // Too bad, we continue without intercepting
            if (log.isErrorEnabled())
            {
              log.error("Cannot determine the activity process name", exception);
            }
          }
        }

        // When the process name is known and differs from this literal, the activity is not
        // redirected.
        if (processName != null && processName.equals("talvovel.com") == false)
        {
          // We are not the main process, we do no interception
          return null;
        }
        else if (SmartiesSplashScreenActivity.isInitialized(SmartiesSplashScreenActivity.class) == false && activity.getComponentName() != null
            && activity.getComponentName().getClassName().equals(SmartiesSplashScreenActivity.class.getName()) == false)
        {
          // Every activity other than the splash screen is redirected to it until the splash
          // reports initialization. The splash screen itself is never redirected, which avoids a
          // loop.
          return new Intent(activity, SmartiesSplashScreenActivity.class);
        }
        else
        {
          // No redirection to the splash activity is needed
          return null;
        }
      }
    };
  }

  @Override
  protected ActivityController.Interceptor getActivityInterceptor()
  {
    return new ActivityController.Interceptor()
    {

      public void onLifeCycleEvent(Activity activity, InterceptorEvent event)
      {
        if (event == InterceptorEvent.onActuallyCreatedDone)
        {
          // Requested at onActuallyCreatedDone, so each intercepted activity's window can show an
          // indeterminate progress indicator.
          activity.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        }
        // ActivityGroup hosts are excluded, so only ordinary activities reach the broker logger
        // and analytics.
        if (activity instanceof ActivityGroup == false)
        {
          BROKER_LOGGER.log(activity, event);
          if (event == InterceptorEvent.onStart)
          {
            if (log.isDebugEnabled())
            {
              log.debug("Logging a session start regarding the activity '" + activity.getClass().getName() + "'");
            }
            // Each activity start opens a Flurry session and records an event named after the
            // activity's simple class name; onStop closes the session.
            FlurryAgent.onStartSession(activity, "YOUR_FLURRY_API_KEY");
            FlurryAgent.onEvent(activity.getClass().getSimpleName());
          }
          else if (event == InterceptorEvent.onStop)
          {
            if (log.isDebugEnabled())
            {
              log.debug("Logging a session stop regarding the activity '" + activity.getClass().getName() + "'");
            }
            FlurryAgent.onEndSession(activity);
          }
          else if (event == InterceptorEvent.onActuallyDestroyedDone)
          {
            if (activity.getClass() == ModulesActivity.class)
            {
              if (log.isDebugEnabled())
              {
                log.debug("Dispatching the anaytics data to Google Analytics");
              }
            }
          }
        }
      }
    };
  }

  @Override
  protected ActivityController.ExceptionHandler getExceptionHandler()
  {
    return super.getExceptionHandler();
  }

}
