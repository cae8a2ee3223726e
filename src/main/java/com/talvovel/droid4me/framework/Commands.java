package com.talvovel.droid4me.framework;

/**
 * The commands run from the menus: the static ones have no argument, the others are run on a business object.
 */
public interface Commands
{

  /**
   * A command without argument, as in an options menu.
   */
  public interface StaticExecutable
  {

    boolean isEnabled();

    void run();

  }

  /**
   * A static command which is always enabled.
   */
  public abstract static class StaticEnabledExecutable
      implements Commands.StaticExecutable
  {

    public boolean isEnabled()
    {
      return true;
    }

  }

  /**
   * A command run on a business object, as in the context menu of a list row.
   */
  public interface Executable<T>
  {

    boolean isEnabled(T businessObject);

    void run(T businessObject);

  }

  /**
   * A command on a business object which is always enabled.
   */
  public abstract static class EnabledExecutable<T>
      implements Commands.Executable<T>
  {

    public boolean isEnabled(T businessObject)
    {
      return true;
    }

  }

}
