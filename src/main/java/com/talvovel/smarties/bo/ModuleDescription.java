/*
 * Describes one demo module by its type, its localized title and description, and an icon drawable
 * id, and builds the fixed catalogue of modules. getModules resolves every string through the
 * given Context on each call, so the titles follow the current locale. The class is Serializable,
 * so descriptions can travel in intents or bundles as long as the strings they hold can.
 */
package com.talvovel.smarties.bo;

import android.content.Context;

import com.talvovel.smarties.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ModuleDescription
    implements Serializable
{

  /**
   * getModules adds exactly one entry for each of these nine constants, but not in the order they
   * are declared here.
   */
  public enum Type
  {
    Indicators, NewsFeed, Gallery, Map, CoverFlow, DataStreaming, MessagingNotification, Headlines, Theme
  }

  private static final long serialVersionUID = -5358152733631004923L;

  public final Type type;

  public final String title;

  public final String description;

  public final int iconResourceId;

  /**
   * Each call builds and returns a new mutable list, so a caller can change its copy without
   * affecting other callers. The list order is the order of the add calls below.
   */
  public static List<ModuleDescription> getModules(Context context)
  {
    List<ModuleDescription> moduleDescriptions = new ArrayList<ModuleDescription>();
    moduleDescriptions.add(new ModuleDescription(Type.Gallery, context.getString(R.string.Modules_photoGalleryListTitle), context.getString(R.string.Modules_photoGalleryListDescription), R.drawable.smarties_yellow_100));
    moduleDescriptions.add(new ModuleDescription(Type.CoverFlow, context.getString(R.string.Modules_galleryTitle), context.getString(R.string.Modules_galleryDescription), R.drawable.smarties_green_100));
    moduleDescriptions.add(new ModuleDescription(Type.Map, context.getString(R.string.Modules_mapTitle), context.getString(R.string.Modules_mapDescription), R.drawable.smarties_brown_100));
    moduleDescriptions.add(new ModuleDescription(Type.Headlines, context.getString(R.string.Modules_headlinesTitle), context.getString(R.string.Modules_headlinesDescription), R.drawable.smarties_purple_100));
    moduleDescriptions.add(new ModuleDescription(Type.Indicators, context.getString(R.string.Modules_indicatorsTitle), context.getString(R.string.Modules_indicatorsDescription), R.drawable.smarties_pink_100));
    moduleDescriptions.add(new ModuleDescription(Type.NewsFeed, context.getString(R.string.Modules_newsFeedTitle), context.getString(R.string.Modules_newsFeedDescription), R.drawable.smarties_blue_100));
    moduleDescriptions.add(new ModuleDescription(Type.DataStreaming, context.getString(R.string.Modules_dataStreamingTitle), context.getString(R.string.Modules_dataStreamingDescription), R.drawable.smarties_black_100));
    moduleDescriptions.add(new ModuleDescription(Type.MessagingNotification, context.getString(R.string.Modules_messaginNotificationTitle),
        context.getString(R.string.Modules_messaginNotificationDescription), R.drawable.smarties_gray_100));
    moduleDescriptions.add(new ModuleDescription(Type.Theme, context.getString(R.string.Modules_themeTitle), context.getString(R.string.Modules_themeDescription), R.drawable.smarties_orange_100));
    return moduleDescriptions;
  }

  /**
   * All four fields are final and set only here, and no value is checked, so null strings are
   * stored as given.
   */
  public ModuleDescription(Type type, String title, String description, int iconResourceId)
  {
    this.type = type;
    this.title = title;
    this.description = description;
    this.iconResourceId = iconResourceId;
  }

}
