package com.talvovel.droid4me.app;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.talvovel.droid4me.framework.LifeCycle;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;
import com.talvovel.droid4me.menu.StaticMenuCommand;

import java.util.List;

/**
 * An activity group which goes through the framework's {@link LifeCycle}: its content is a header above a
 * {@link FrameLayout}, in which the windows of its embedded activities are shown.
 */
public abstract class SmartGroupActivity
    extends ActivityGroup
    implements LifeCycle
{

  /**
   * The logger of the Smart activity groups.
   */
  protected static final Logger log = LoggerFactory.getInstance(SmartGroupActivity.class);

  /**
   * Runs the life cycle of this activity.
   */
  private final SmartCommons smartCommons = new SmartCommons(this);

  /**
   * The body, below the header.
   */
  private FrameLayout frameLayout;

  /**
   * The id of the embedded activity started last, or null.
   */
  private String currentActivityId;

  /**
   * @return the header
   */
  protected abstract View getHeaderLayout();

  /**
   * @return the intent {@link #switchToActivity(String)} starts for that id
   */
  protected abstract Intent getSubIntent(String activityId);

  /**
   * Sets the header from {@link #getHeaderLayout()} above a frame layout filling the rest as the content.
   */
  public void onRetrieveDisplayObjects()
  {
    final LinearLayout contentView = new LinearLayout(this);
    contentView.setOrientation(LinearLayout.VERTICAL);
    contentView.addView(getHeaderLayout(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    frameLayout = new FrameLayout(this);
    contentView.addView(frameLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 1));
    setContentView(contentView);
  }

  public void onSynchronizeDisplayObjects()
  {
  }

  public FrameLayout getFrameLayout()
  {
    return frameLayout;
  }

  /**
   * Starts, or brings back, the embedded activity of that id, which becomes the current one.
   * 
   * @return the window of the embedded activity, attached to no parent
   */
  public View startActivity(String activityId, Intent intent)
  {
    final View view = getLocalActivityManager().startActivity(activityId, intent).getDecorView();
    currentActivityId = activityId;
    return view;
  }

  public String getCurrentActivityId()
  {
    return currentActivityId;
  }

  /**
   * Declares an id which {@link #switchToActivity(String)} may be given; the intent of each id comes from
   * {@link #getSubIntent(String)}, so there is nothing to keep.
   */
  protected void addSubActivity(String activityId)
  {
  }

  /**
   * Starts the embedded activity of that id with its {@link #getSubIntent(String) intent}, then calls
   * {@link #onActivityStarted(String)}.
   */
  public void switchToActivity(String activityId)
  {
    startActivity(activityId, getSubIntent(activityId));
    onActivityStarted(activityId);
  }

  /**
   * Shows the window of the started activity through {@link #switchWindow()}.
   */
  protected void onActivityStarted(String activityId)
  {
    switchWindow();
  }

  /**
   * Replaces the content of the frame layout with the window of the current embedded activity.
   */
  protected void switchWindow()
  {
    frameLayout.removeAllViews();
    frameLayout.addView(getLocalActivityManager().getActivity(currentActivityId).getWindow().getDecorView(), new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
  }

  /**
   * @return the commands of the options menu, or null when it has none
   */
  public List<StaticMenuCommand> getMenuCommands()
  {
    return null;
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
