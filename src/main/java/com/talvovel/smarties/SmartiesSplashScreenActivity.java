/*
 * Shows the splash screen, with ModulesGroupActivity named as the screen that follows it. It
 * declares that it needs external storage, and when storage is missing it shows an alert whose OK
 * button finishes the activity. The display callback installs the splash layout with an
 * indeterminate progress indicator in the title bar. The business-object callback first compares
 * the installed version code with the one saved in preferences and posts a release-notes
 * notification when they differ, then pauses one second and calls markAsInitialized.
 */
package com.talvovel.smarties;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.Window;

import com.talvovel.droid4me.app.SmartSplashScreenActivity;
import com.talvovel.droid4me.framework.LifeCycle;

public final class SmartiesSplashScreenActivity
    extends SmartSplashScreenActivity
    implements LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy
{

  /**
   * Dialog id that onNoExternalStorage passes to showDialog and that onCreateDialog matches to
   * build the alert.
   */
  private final static int MISSING_SD_CARD_DIALOG_ID = 0;

  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Only the missing-storage id gets the alert here; any other id is left to the superclass.
    if (id == SmartiesSplashScreenActivity.MISSING_SD_CARD_DIALOG_ID)
    {
      return new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.applicationName)
          .setMessage(R.string.SmartiesSplashScreen_dialog_message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int which)
            {
              // Pressing OK ends the splash activity, because it cannot go on without external
              // storage.
              finish();
            }
          }).create();
    }
    else
    {
      return super.onCreateDialog(id);
    }
  }

  @Override
  protected Class<? extends Activity> getNextActivity()
  {
    return ModulesGroupActivity.class;
  }

  @Override
  protected boolean requiresExternalStorage()
  {
    // Returning true declares that this screen needs external storage.
    return true;
  }

  @Override
  protected void onNoExternalStorage()
  {
    showDialog(SmartiesSplashScreenActivity.MISSING_SD_CARD_DIALOG_ID);
  }

  public void onRetrieveDisplayObjectsCustom()
  {
    // Android requires window features to be requested before content is set, so this call must
    // stay ahead of setContentView or it throws.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    setContentView(LayoutInflater.from(this).inflate(R.layout.smarties_splash_screen, null));
    // This only works because FEATURE_INDETERMINATE_PROGRESS was requested above.
    setProgressBarIndeterminateVisibility(true);
  }

  public void onRetrieveBusinessObjectsCustom()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    try
    {
      // The version check runs before the pause, so the notification can appear while the splash
      // is still on screen.
      checkNewVersion();
      // We wait a little bit
      Thread.sleep(1000);
    }
    catch (InterruptedException exception)
    {
      if (log.isErrorEnabled())
      {
        log.error("An interruption occurred while displaying the splash screen", exception);
      }
    }
    // The catch only logs, so the activity is marked as initialized even when the pause is
    // interrupted.
    markAsInitialized();
  }

  private void checkNewVersion()
  {
    int currentVersionCode;
    String currentVersionName;
    try
    {
      final PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      currentVersionCode = packageInfo.versionCode;
      currentVersionName = packageInfo.versionName;
    }
    catch (PackageManager.NameNotFoundException exception)
    {
      if (log.isErrorEnabled())
      {
        log.error("Cannot determine the application version: hence cannot display the release notes", exception);
      }
      // Without a version code nothing can be compared, so the saved preference stays as it was
      // and no notification is posted.
      return;
    }

    // A missing preference reads as 0, so a first install counts as a new version. For example,
    // saved 3 and installed 4 gives a notification carrying previousVersionCode 3 and
    // currentVersionCode 4.
    final int previousVersion = getPreferences().getInt("version", 0);
    if (previousVersion != currentVersionCode)
    {
      final SharedPreferences.Editor edit = getPreferences().edit();
      edit.putInt("version", currentVersionCode);
      // The new code is saved before notifying, so each version change produces at most one
      // notification.
      edit.commit();
      final String statusBarNotificationTitle = getString(R.string.SmartiesSplashScreen_notification_statusBar_title);
      final String notificationTitle = getString(R.string.SmartiesSplashScreen_notification_title, currentVersionName);
      final String notificationText = getString(R.string.SmartiesSplashScreen_notification_text);
      final Intent clickIntent = new Intent(SmartiesSplashScreenActivity.this, ReleaseNotesActivity.class)
          .putExtra("currentVersionCode", currentVersionCode)
          .putExtra("previousVersionCode", previousVersion);
      clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      final Notification notification = new Notification(R.drawable.icon, statusBarNotificationTitle, System.currentTimeMillis());
      final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, clickIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
      notification.setLatestEventInfo(this, notificationTitle, notificationText, contentIntent);
      notification.icon = R.drawable.icon;
      // FLAG_AUTO_CANCEL removes the notification once the user taps it.
      notification.flags = Notification.FLAG_AUTO_CANCEL;
      notification.defaults = Notification.DEFAULT_SOUND;
      final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      // Using the applicationName string id as the notification id means a later notify with the
      // same id replaces this notification.
      notificationManager.notify(R.string.applicationName, notification);
    }
  }

}
