package com.talvovel.droid4me.framework;

/**
 * The call-backs the framework invokes when an operation ends.
 */
public interface Events
{

  /**
   * Invoked on the UI thread once an operation has completed.
   */
  public interface OnCompletion
  {

    void done();

  }

}
