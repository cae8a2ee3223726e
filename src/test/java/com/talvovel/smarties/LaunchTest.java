package com.talvovel.smarties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The launch: the splash screen, its SD-card check and its new-version notification, the
 * redirection to the splash screen, and the release notes the notification opens. The methods run
 * in name order, so that the first one runs before any splash screen has run in this process.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public final class LaunchTest
{

  @Before
  public void setUp()
      throws Exception
  {
    SmartiesHost.setUp();
  }

  /**
   * Without an SD card the splash screen shows its dialog, whose OK closes it; since no splash
   * screen has run, an activity opened then is sent to the splash screen.
   */
  @Test
  public void beforeTheSplash()
      throws Exception
  {
    final ShadowApplication application = Shadows.shadowOf(RuntimeEnvironment.getApplication());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    final SmartiesSplashScreenActivity splash = Robolectric.buildActivity(SmartiesSplashScreenActivity.class).setup().get();
    final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertEquals(splash.getString(R.string.SmartiesSplashScreen_dialog_message), Shadows.shadowOf(dialog).getMessage().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertTrue(splash.isFinishing());

    final ModulesGroupActivity modules = Robolectric.buildActivity(ModulesGroupActivity.class).setup().get();
    assertTrue(modules.isFinishing());
    assertEquals(SmartiesSplashScreenActivity.class.getName(), application.getNextStartedActivity().getComponent().getClassName());
  }

  /**
   * The launcher intent starts the splash screen, with its layout and its title-bar spinner, which
   * moves on to the modules screen; the first launch stores the version and posts the release
   * notes notification, the next launch of the same version posts none; a launch without an SD
   * card then shows the dialog and does not move on.
   */
  @Test
  public void launch()
      throws Exception
  {
    final Context context = RuntimeEnvironment.getApplication();
    final Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    assertEquals(SmartiesSplashScreenActivity.class.getName(), launcher.getComponent().getClassName());
    final SmartiesSplashScreenActivity splash = Robolectric.buildActivity(SmartiesSplashScreenActivity.class, launcher).setup().get();
    assertEquals(context.getString(R.string.applicationName),
        ((TextView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
    final View spinner = splash.getWindow().getDecorView().findViewById(Resources.getSystem().getIdentifier("progress_circular", "id", "android"));
    assertEquals(View.VISIBLE, spinner.getVisibility());
    assertEquals(ModulesGroupActivity.class, SmartiesHost.startNext().getClass());
    assertTrue(splash.isFinishing());

    assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("version", 0));
    final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    final ShadowNotificationManager notifications = Shadows.shadowOf(notificationManager);
    assertEquals(1, notifications.getAllNotifications().size());
    assertEquals("Smarties 1.0", notifications.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

    notificationManager.cancelAll();
    SmartiesHost.launch();
    assertEquals(0, notifications.getAllNotifications().size());

    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    final SmartiesSplashScreenActivity noCard = Robolectric.buildActivity(SmartiesSplashScreenActivity.class, launcher).setup().get();
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    assertEquals(false, noCard.isFinishing());
  }

  /**
   * The notification opens the release notes of the current version, from the vendor's address;
   * Close finishes them.
   */
  @Test
  public void releaseNotes()
      throws Exception
  {
    SmartiesHost.launch();
    final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    Shadows.shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
    final ReleaseNotesActivity releaseNotes = (ReleaseNotesActivity) SmartiesHost.startNext();
    assertEquals("http://api.vendor.example/smarties/releasenotes/releasenotes_1.html",
        Shadows.shadowOf((WebView) releaseNotes.findViewById(R.id.webView)).getLastLoadedUrl());
    releaseNotes.findViewById(R.id.close).performClick();
    assertTrue(releaseNotes.isFinishing());
  }

}
