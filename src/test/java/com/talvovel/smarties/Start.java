package com.talvovel.smarties;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/**
 * Starts the app as Android does, in Robolectric: the application, then the launcher intent to the
 * splash screen, which moves on to the modules screen; prints what that screen lists. Run with
 * "mvn -q test -Dtest=Start".
 */
@RunWith(RobolectricTestRunner.class)
public final class Start
{

  @Test
  public void start()
      throws Exception
  {
    SmartiesHost.setUp();
    final Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.talvovel.smarties");
    final ActivityController<?> splash = Robolectric.buildActivity(SmartiesSplashScreenActivity.class, launcher).setup();
    SmartiesHost.waitFor("the modules screen", 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return Shadows.shadowOf(splash.get()).getNextStartedActivity() != null;
      }
    });
    final Intent next = Shadows.shadowOf(splash.get()).getNextStartedActivity();
    final ModulesGroupActivity modules = Robolectric.buildActivity(ModulesGroupActivity.class, next).setup().get();
    final ModulesActivity modulesList = (ModulesActivity) modules.getLocalActivityManager().getActivity(ModulesActivity.class.getName());
    final ListView list = modulesList.getSmartListView().getListView();
    SmartiesHost.waitFor("the modules list", 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return list.getAdapter() != null && list.getAdapter().getCount() > 0;
      }
    });
    System.out.println("The modules screen lists:");
    for (int position = 0; position < list.getAdapter().getCount(); position++)
    {
      final android.view.View row = list.getAdapter().getView(position, null, list);
      System.out.println("- " + ((TextView) row.findViewById(R.id.title)).getText() + ": " + ((TextView) row.findViewById(R.id.description)).getText());
    }
  }

}
