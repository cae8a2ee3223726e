package com.talvovel.droid4me.menu;

import com.talvovel.droid4me.framework.Commands;

/**
 * A menu entry which runs a command on a business object; the framework reads its fields to fill the menus.
 */
public class MenuCommand<T>
{

  /**
   * The string resource of the title, used when {@link #title} is null.
   */
  public final int titleId;

  /**
   * The title, or null when it is given by {@link #titleId}.
   */
  public final CharSequence title;

  /**
   * The numeric shortcut.
   */
  public final char numericalShortcut;

  /**
   * The alphabetic shortcut.
   */
  public final char characterShortcut;

  /**
   * The drawable resource of the icon.
   */
  public final int iconId;

  /**
   * The command run when the entry is selected.
   */
  public final Commands.Executable<T> executable;

  public MenuCommand(int titleId, char numericalShortcut, char characterShortcut, int iconId, Commands.Executable<T> executable)
  {
    this(titleId, null, numericalShortcut, characterShortcut, iconId, executable);
  }

  protected MenuCommand(int titleId, CharSequence title, char numericalShortcut, char characterShortcut, int iconId,
      Commands.Executable<T> executable)
  {
    this.titleId = titleId;
    this.title = title;
    this.numericalShortcut = numericalShortcut;
    this.characterShortcut = characterShortcut;
    this.iconId = iconId;
    this.executable = executable;
  }

}
