package com.talvovel.droid4me.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.talvovel.droid4me.framework.Events;
import com.talvovel.droid4me.framework.LifeCycle;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;
import com.talvovel.droid4me.menu.StaticMenuCommand;

import java.util.List;

/**
 * An activity which goes through the framework's {@link LifeCycle}.
 */
public abstract class SmartActivity
    extends Activity
    implements LifeCycle
{

  /**
   * The logger of the Smart activities.
   */
  protected static final Logger log = LoggerFactory.getInstance(SmartActivity.class);

  /**
   * Runs the life cycle of this activity.
   */
  private final SmartCommons smartCommons = new SmartCommons(this);

  /**
   * @return a handler on the UI thread
   */
  public Handler getHandler()
  {
    return smartCommons.handler;
  }

  /**
   * @return the preferences of the application
   */
  public SharedPreferences getPreferences()
  {
    return PreferenceManager.getDefaultSharedPreferences(this);
  }

  /**
   * @return the commands of the options menu, or null when it has none
   */
  public List<StaticMenuCommand> getMenuCommands()
  {
    return null;
  }

  public void refreshBusinessObjectsAndDisplay()
  {
    refreshBusinessObjectsAndDisplay(true, null);
  }

  /**
   * Retrieves the business objects again, then synchronizes the display and calls the completion on the UI thread.
   * 
   * @param retrieveBusinessObjects
   *          not read: every caller asks for the retrieval
   */
  public void refreshBusinessObjectsAndDisplay(boolean retrieveBusinessObjects, Events.OnCompletion onCompletion)
  {
    smartCommons.refreshBusinessObjectsAndDisplay(onCompletion);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    smartCommons.onCreate();
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    smartCommons.onStart();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    smartCommons.onResume();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    smartCommons.onStop();
  }

  @Override
  protected void onDestroy()
  {
    smartCommons.onDestroy();
    super.onDestroy();
    smartCommons.onActuallyDestroyed();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    return smartCommons.onCreateOptionsMenu(menu, getMenuCommands());
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return smartCommons.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    return smartCommons.onOptionsItemSelected(item);
  }

}
