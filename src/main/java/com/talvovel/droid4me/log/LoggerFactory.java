package com.talvovel.droid4me.log;

import android.util.Log;

/**
 * Hands out loggers writing to {@link android.util.Log}, tagged with the simple name of their
 * class.
 */
public final class LoggerFactory
{

  /**
   * The lowest {@link android.util.Log} level written. It is read at each call, so that the loggers
   * created in static initializers follow the level the application sets later.
   */
  public static int logLevel = Log.WARN;

  public static Logger getInstance(Class<?> theClass)
  {
    final String tag = theClass.getSimpleName();
    return new Logger()
    {

      public boolean isDebugEnabled()
      {
        return logLevel <= Log.DEBUG;
      }

      public boolean isInfoEnabled()
      {
        return logLevel <= Log.INFO;
      }

      public boolean isWarnEnabled()
      {
        return logLevel <= Log.WARN;
      }

      public boolean isErrorEnabled()
      {
        return logLevel <= Log.ERROR;
      }

      public void debug(String message)
      {
        Log.d(tag, message);
      }

      public void info(String message)
      {
        Log.i(tag, message);
      }

      public void warn(String message)
      {
        Log.w(tag, message);
      }

      public void warn(String message, Throwable throwable)
      {
        Log.w(tag, message, throwable);
      }

      public void error(String message)
      {
        Log.e(tag, message);
      }

      public void error(String message, Throwable throwable)
      {
        Log.e(tag, message, throwable);
      }

    };
  }

}
