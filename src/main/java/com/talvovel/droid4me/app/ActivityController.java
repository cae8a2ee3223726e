package com.talvovel.droid4me.app;

import android.app.Activity;
import android.content.Intent;

/**
 * Holds the redirector, the interceptor and the exception handler of the application, through which every Smart
 * activity goes.
 */
public final class ActivityController
{

  /**
   * The registered redirector.
   */
  private static ActivityController.Redirector redirector;

  /**
   * The registered interceptor.
   */
  private static ActivityController.Interceptor interceptor;

  /**
   * The registered exception handler.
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
      /**
       * After Activity.onStart.
       */
      onStart,
      /**
       * After Activity.onStop.
       */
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
   * Registers the parts of the application.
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
    return redirector.getRedirection(activity);
  }

  static void onLifeCycleEvent(Activity activity, ActivityController.Interceptor.InterceptorEvent event)
  {
    interceptor.onLifeCycleEvent(activity, event);
  }

  static void handleException(Activity activity, Throwable throwable)
  {
    exceptionHandler.onException(activity, throwable);
  }

}
