package com.talvovel.droid4me.app;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The services and interfaces the framework offers to the activities: the low-priority worker threads and the
 * broadcasts telling that an activity is loading its business objects.
 */
public final class AppPublics
{

  /**
   * The action of the broadcasts telling that an activity starts or stops loading its business objects.
   */
  private static final String LOADING_ACTION = "com.talvovel.droid4me.action.LOADING";

  /**
   * The boolean extra of a loading broadcast: true when the loading starts.
   */
  private static final String IS_LOADING_EXTRA = "isLoading";

  /**
   * The integer extra of a loading broadcast which identifies the activity which sent it.
   */
  private static final String SENDER_EXTRA = "sender";

  /**
   * Runs tasks on as many low-priority worker threads as needed: a task which waits never holds up another one.
   */
  public static final AppPublics.SmartThreadPool LOW_PRIORITY_THREAD_POOL = new AppPublics.SmartThreadPool();

  /**
   * Marks the activities which broadcast when they start and stop loading their business objects.
   */
  public interface SendLoadingIntent
  {
  }

  /**
   * Receives the broadcasts an activity listens to, from its creation to its destruction.
   */
  public interface BroadcastListener
  {

    IntentFilter getIntentFilter();

    void onReceive(Intent intent);

  }

  /**
   * Implemented by the activities which listen to broadcasts.
   */
  public interface BroadcastListenerProvider
  {

    AppPublics.BroadcastListener getBroadcastListener();

  }

  /**
   * A cached pool of daemon threads of minimal priority.
   */
  public static final class SmartThreadPool
      extends ThreadPoolExecutor
  {

    private SmartThreadPool()
    {
      super(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ThreadFactory()
      {
        public Thread newThread(Runnable runnable)
        {
          final Thread thread = new Thread(runnable, "droid4me-low-priority");
          thread.setPriority(Thread.MIN_PRIORITY);
          thread.setDaemon(true);
          return thread;
        }
      });
    }

    /**
     * Runs the task on a worker thread; a problem it throws goes to the exception handler with the given activity.
     * 
     * @param activity
     *          the activity the task works for, or null
     */
    public void execute(final Activity activity, final Runnable runnable)
    {
      execute(new Runnable()
      {
        public void run()
        {
          try
          {
            runnable.run();
          }
          catch (Throwable throwable)
          {
            ActivityController.handleException(activity, throwable);
          }
        }
      });
    }

  }

  /**
   * Listens to the loading broadcasts of one activity, or of all of them.
   */
  public abstract static class LoadingBroadcastListener
      implements AppPublics.BroadcastListener
  {

    /**
     * The activity whose broadcasts are heard.
     */
    private final Activity activity;

    /**
     * When false, the broadcasts of every activity are heard.
     */
    private final boolean restrictToActivity;

    /**
     * Hears only the loading broadcasts sent by the given activity.
     */
    public LoadingBroadcastListener(Activity activity)
    {
      this(activity, true);
    }

    /**
     * @param restrictToActivity
     *          when false, the loading broadcasts of all the activities are heard
     */
    public LoadingBroadcastListener(Activity activity, boolean restrictToActivity)
    {
      this.activity = activity;
      this.restrictToActivity = restrictToActivity;
    }

    /**
     * @return a new filter, to which more actions may be added
     */
    public IntentFilter getIntentFilter()
    {
      return new IntentFilter(AppPublics.LOADING_ACTION);
    }

    public void onReceive(Intent intent)
    {
      if (AppPublics.LOADING_ACTION.equals(intent.getAction()) == true
          && (restrictToActivity == false || intent.getIntExtra(AppPublics.SENDER_EXTRA, 0) == System.identityHashCode(activity)))
      {
        onLoading(intent.getBooleanExtra(AppPublics.IS_LOADING_EXTRA, false));
      }
    }

    /**
     * Invoked on the UI thread when the loading starts, then when it stops.
     */
    protected abstract void onLoading(boolean isLoading);

  }

  /**
   * Broadcasts, inside the application, that the given activity starts or stops loading.
   */
  static void sendLoadingIntent(Activity activity, boolean isLoading)
  {
    activity.sendBroadcast(new Intent(AppPublics.LOADING_ACTION).setPackage(activity.getPackageName()).putExtra(AppPublics.IS_LOADING_EXTRA, isLoading)
        .putExtra(AppPublics.SENDER_EXTRA, System.identityHashCode(activity)));
  }

}
