package com.talvovel.droid4me.log;

/**
 * The logging interface of the framework and of the application: each level is tested before a
 * message is built.
 */
public interface Logger
{

  boolean isDebugEnabled();

  boolean isInfoEnabled();

  boolean isWarnEnabled();

  boolean isErrorEnabled();

  void debug(String message);

  void info(String message);

  void warn(String message);

  void warn(String message, Throwable throwable);

  void error(String message);

  void error(String message, Throwable throwable);

}
