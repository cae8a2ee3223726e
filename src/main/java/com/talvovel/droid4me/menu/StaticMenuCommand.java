/*
 * Builds options menu entries whose commands take no argument: both constructors wrap the
 * argumentless command in an adapter, so it can be kept as the Void-typed command of a menu entry,
 * and the adapter passes each call on while ignoring the business object it receives.
 */
package com.talvovel.droid4me.menu;

import com.talvovel.droid4me.framework.Commands;

/**
 * An options menu entry, whose command takes no argument.
 */
public class StaticMenuCommand
    extends MenuCommand<Void>
{

  public StaticMenuCommand(int titleId, char numericalShortcut, char characterShortcut, int iconId, Commands.StaticExecutable executable)
  {
    super(titleId, null, numericalShortcut, characterShortcut, iconId, StaticMenuCommand.adapt(executable));
  }

  public StaticMenuCommand(CharSequence title, char numericalShortcut, char characterShortcut, int iconId, Commands.StaticExecutable executable)
  {
    // The title resource is 0 here, since the title is given directly as text.
    super(0, title, numericalShortcut, characterShortcut, iconId, StaticMenuCommand.adapt(executable));
  }

  private static Commands.Executable<Void> adapt(final Commands.StaticExecutable executable)
  {
    return new Commands.Executable<Void>()
    {

      public boolean isEnabled(Void ignored)
      {
        return executable.isEnabled();
      }

      public void run(Void ignored)
      {
        executable.run();
      }

    };
  }

}
