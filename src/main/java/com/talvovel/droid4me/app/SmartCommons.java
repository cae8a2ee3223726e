package com.talvovel.droid4me.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import com.talvovel.droid4me.framework.Events;
import com.talvovel.droid4me.framework.LifeCycle;
import com.talvovel.droid4me.menu.MenuCommand;
import com.talvovel.droid4me.menu.StaticMenuCommand;

import java.util.List;

/**
 * The life cycle shared by {@link SmartActivity}, {@link SmartGroupActivity} and {@link SmartMapActivity}, which
 * hand their Android call-backs on to it.
 * <p>
 * In onCreate: redirection, onActuallyCreatedDone, broadcast listener, services, then onRetrieveDisplayObjects; the
 * business objects are retrieved from a message posted at the end of onCreate, so after the subclass's onCreate has
 * returned.
 * </p>
 */
final class SmartCommons
{

  /**
   * A handler on the UI thread.
   */
  final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * The activity driven, which is also {@link #lifeCycle}.
   */
  private final Activity activity;

  /**
   * The life cycle of {@link #activity}.
   */
  private final LifeCycle lifeCycle;

  /**
   * True when the activity has been redirected: its life cycle does not run.
   */
  private boolean redirected;

  /**
   * The receiver of the activity's broadcast listener, or null.
   */
  private BroadcastReceiver broadcastReceiver;

  /**
   * True once onFulfillDisplayObjects has run.
   */
  private boolean fulfilled;

  /**
   * The commands of the options menu, or null.
   */
  private List<StaticMenuCommand> menuCommands;

  SmartCommons(Activity activity)
  {
    this.activity = activity;
    this.lifeCycle = (LifeCycle) activity;
  }

  /**
   * Adds the commands to the menu, the item id of each being Menu.FIRST plus its index.
   */
  static <T> void populateMenu(Menu menu, List<? extends MenuCommand<T>> commands)
  {
    for (int index = 0; index < commands.size(); index++)
    {
      final MenuCommand<T> command = commands.get(index);
      final MenuItem menuItem;
      if (command.title != null)
      {
        menuItem = menu.add(Menu.NONE, Menu.FIRST + index, Menu.NONE, command.title);
      }
      else
      {
        menuItem = menu.add(Menu.NONE, Menu.FIRST + index, Menu.NONE, command.titleId);
      }
      menuItem.setShortcut(command.numericalShortcut, command.characterShortcut);
      menuItem.setIcon(command.iconId);
    }
  }

  static <T> void enableMenu(Menu menu, List<? extends MenuCommand<T>> commands, T businessObject)
  {
    for (int index = 0; index < commands.size(); index++)
    {
      menu.findItem(Menu.FIRST + index).setEnabled(commands.get(index).executable.isEnabled(businessObject));
    }
  }

  /**
   * @return true when the item is one of the commands, which has then been run
   */
  static <T> boolean runMenuCommand(MenuItem menuItem, List<? extends MenuCommand<T>> commands, T businessObject)
  {
    final int index = menuItem.getItemId() - Menu.FIRST;
    if (commands != null && index >= 0 && index < commands.size())
    {
      commands.get(index).executable.run(businessObject);
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Invoked right after Activity.onCreate.
   */
  void onCreate()
  {
    final Intent redirection = ActivityController.getRedirection(activity);
    if (redirection != null)
    {
      redirected = true;
      activity.startActivity(redirection);
      activity.finish();
      return;
    }
    ActivityController.onLifeCycleEvent(activity, ActivityController.Interceptor.InterceptorEvent.onActuallyCreatedDone);
    if (activity instanceof AppPublics.BroadcastListenerProvider)
    {
      final AppPublics.BroadcastListener broadcastListener = ((AppPublics.BroadcastListenerProvider) activity).getBroadcastListener();
      broadcastReceiver = new BroadcastReceiver()
      {
        @Override
        public void onReceive(Context context, Intent intent)
        {
          broadcastListener.onReceive(intent);
        }
      };
      activity.registerReceiver(broadcastReceiver, broadcastListener.getIntentFilter());
    }
    if (activity instanceof LifeCycle.ForServices)
    {
      try
      {
        ((LifeCycle.ForServices) activity).prepareServices();
      }
      catch (LifeCycle.ServiceException exception)
      {
        ActivityController.handleException(activity, exception);
      }
    }
    lifeCycle.onRetrieveDisplayObjects();
    handler.post(new Runnable()
    {
      public void run()
      {
        refreshBusinessObjectsAndDisplay(null);
      }
    });
  }

  void onStart()
  {
    ActivityController.onLifeCycleEvent(activity, ActivityController.Interceptor.InterceptorEvent.onStart);
  }

  void onResume()
  {
    // The first resume comes before the first retrieval: only the later ones synchronize
    if (fulfilled == true)
    {
      lifeCycle.onSynchronizeDisplayObjects();
    }
  }

  void onStop()
  {
    ActivityController.onLifeCycleEvent(activity, ActivityController.Interceptor.InterceptorEvent.onStop);
  }

  /**
   * Invoked before Activity.onDestroy.
   */
  void onDestroy()
  {
    if (redirected == false)
    {
      if (activity instanceof LifeCycle.ForServices)
      {
        try
        {
          ((LifeCycle.ForServices) activity).disposeServices();
        }
        catch (LifeCycle.ServiceException exception)
        {
          ActivityController.handleException(activity, exception);
        }
      }
      if (broadcastReceiver != null)
      {
        activity.unregisterReceiver(broadcastReceiver);
      }
    }
  }

  /**
   * Invoked after Activity.onDestroy.
   */
  void onActuallyDestroyed()
  {
    if (redirected == false)
    {
      ActivityController.onLifeCycleEvent(activity, ActivityController.Interceptor.InterceptorEvent.onActuallyDestroyedDone);
    }
  }

  /**
   * Retrieves the business objects, on a worker thread for the asynchronous policy, then on the UI thread fulfils the
   * display objects the first time, synchronizes them and calls the completion.
   */
  void refreshBusinessObjectsAndDisplay(final Events.OnCompletion onCompletion)
  {
    if (activity instanceof LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy)
    {
      AppPublics.LOW_PRIORITY_THREAD_POOL.execute(activity, new Runnable()
      {
        public void run()
        {
          retrieveBusinessObjects(onCompletion);
        }
      });
    }
    else
    {
      retrieveBusinessObjects(onCompletion);
    }
  }

  boolean onCreateOptionsMenu(Menu menu, List<StaticMenuCommand> menuCommands)
  {
    this.menuCommands = menuCommands;
    if (menuCommands == null)
    {
      return false;
    }
    SmartCommons.populateMenu(menu, menuCommands);
    return true;
  }

  boolean onPrepareOptionsMenu(Menu menu)
  {
    if (menuCommands == null)
    {
      return false;
    }
    SmartCommons.enableMenu(menu, menuCommands, null);
    return true;
  }

  boolean onOptionsItemSelected(MenuItem menuItem)
  {
    return SmartCommons.runMenuCommand(menuItem, menuCommands, null);
  }

  private void retrieveBusinessObjects(final Events.OnCompletion onCompletion)
  {
    sendLoadingIntent(true);
    try
    {
      lifeCycle.onRetrieveBusinessObjects();
    }
    catch (LifeCycle.BusinessObjectUnavailableException exception)
    {
      // The life cycle stops here
      ActivityController.handleException(activity, exception);
      return;
    }
    finally
    {
      sendLoadingIntent(false);
    }
    activity.runOnUiThread(new Runnable()
    {
      public void run()
      {
        display(onCompletion);
      }
    });
  }

  private void display(Events.OnCompletion onCompletion)
  {
    if (fulfilled == false)
    {
      fulfilled = true;
      lifeCycle.onFulfillDisplayObjects();
    }
    lifeCycle.onSynchronizeDisplayObjects();
    if (onCompletion != null)
    {
      onCompletion.done();
    }
  }

  private void sendLoadingIntent(boolean isLoading)
  {
    if (activity instanceof AppPublics.SendLoadingIntent)
    {
      AppPublics.sendLoadingIntent(activity, isLoading);
    }
  }

}
