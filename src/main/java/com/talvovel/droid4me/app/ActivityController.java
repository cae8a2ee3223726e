package com.talvovel.droid4me.app;

import android.app.Activity;
import android.content.Intent;

import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

/**
 * Holds the redirector, the interceptor and the exception handler of the application, through which every Smart
 * activity goes.
 */
public final class ActivityController
{

  /**
   * The logger of this class.
   */
  private static final Logger log = LoggerFactory.getInstance(ActivityController.class);

  /**
   * The registered redirector, or null.
   */
  private static ActivityController.Redirector redirector;

  /**
   * The registered interceptor, or null.
   */
  private static ActivityController.Interceptor interceptor;

  /**
   * The registered exception handler, or null.
   */
  private static ActivityController.ExceptionHandler exceptionHandler;

  /**
   * Asked by each Smart activity when it is created, whether another activity should be shown instead.
   */
  public interface Redirector
  {

    /**
     * @return the intent to start instead of the given activity, which is then finished, or null
     */
    Intent getRedirection(Activity activity);

  }

  /**
   * Told about the life-cycle events of each Smart activity.
   */
  public interface Interceptor
  {

    /**
     * The life-cycle events of an activity.
     */
    public enum InterceptorEvent
    {
      /**
       * After Activity.onCreate, before any content view is set.
       */
      onActuallyCreatedDone,
      onStart,
      onStop,
      /**
       * After Activity.onDestroy.
       */
      onActuallyDestroyedDone
    }

    void onLifeCycleEvent(Activity activity, ActivityController.Interceptor.InterceptorEvent event);

  }

  /**
   * Reports the problems met by the Smart activities and the low-priority thread pool.
   */
  public interface ExceptionHandler
  {

    /**
     * Invoked on any thread.
     * 
     * @param activity
     *          the activity which met the problem, or null
     */
    void onException(Activity activity, Throwable throwable);

  }

  /**
   * Registers the parts of the application, each possibly null.
   */
  public static void register(ActivityController.Redirector redirector, ActivityController.Interceptor interceptor,
      ActivityController.ExceptionHandler exceptionHandler)
  {
    ActivityController.redirector = redirector;
    ActivityController.interceptor = interceptor;
    ActivityController.exceptionHandler = exceptionHandler;
  }

  static Intent getRedirection(Activity activity)
  {
    return redirector == null ? null : redirector.getRedirection(activity);
  }

  static void onLifeCycleEvent(Activity activity, ActivityController.Interceptor.InterceptorEvent event)
  {
    if (interceptor != null)
    {
      interceptor.onLifeCycleEvent(activity, event);
    }
  }

  static void handleException(Activity activity, Throwable throwable)
  {
    if (exceptionHandler != null)
    {
      exceptionHandler.onException(activity, throwable);
    }
    else if (log.isErrorEnabled())
    {
      log.error("A problem occurred with no exception handler registered", throwable);
    }
  }

}
