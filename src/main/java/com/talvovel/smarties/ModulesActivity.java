package com.talvovel.smarties;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvovel.droid4me.app.WrappedSmartListActivity;
import com.talvovel.droid4me.framework.DetailsProvider;
import com.talvovel.droid4me.framework.LifeCycle;
import com.talvovel.droid4me.menu.StaticMenuCommand;
import com.talvovel.smarties.bo.ModuleDescription;
import com.talvovel.smarties.module.gallery.GalleryActivity;
import com.talvovel.smarties.module.headlines.HeadlinesActivity;
import com.talvovel.smarties.module.indicators.CountriesListActivity;
import com.talvovel.smarties.module.map.VenuesGroupActivity;
import com.talvovel.smarties.module.newsfeed.HeteroListActivity;
import com.talvovel.smarties.module.newsfeed.PhotoGalleryListActivity;
import com.talvovel.smarties.module.notification.DataStreamingActivity;
import com.talvovel.smarties.module.notification.MessagingNotificationActivity;
import com.talvovel.smarties.module.theme.ThemeActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the modules: a tap on a module starts it.
 */
public final class ModulesActivity
    extends WrappedSmartListActivity
{

  /**
   * View holder for a module row, showing its icon, title and description.
   */
  private static final class ModuleAttributes
  {

    /**
     * Shows the icon of the module.
     */
    private final ImageView icon;

    /**
     * Shows the title of the module.
     */
    private final TextView title;

    /**
     * Shows the short description of the module.
     */
    private final TextView description;

    public ModuleAttributes(View view)
    {
      icon = (ImageView) view.findViewById(R.id.icon);
      title = (TextView) view.findViewById(R.id.title);
      description = (TextView) view.findViewById(R.id.description);
    }

    public void update(ModuleDescription businessObject)
    {
      icon.setImageResource(businessObject.iconResourceId);
      title.setText(businessObject.title);
      description.setText(businessObject.description);
    }

  }

  /**
   * Row of a module. A click starts the module's entry activity.
   */
  private static final class ModuleItem
      extends DetailsProvider.BusinessViewWrapper<ModuleDescription>
  {

    public ModuleItem(ModuleDescription businessObject)
    {
      super(businessObject);
    }

    @Override
    protected View createNewView(Activity activity, ModuleDescription businessObject)
    {
      return LayoutInflater.from(activity).inflate(R.layout.modules_item, null);
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, ModuleDescription businessObject)
    {
      return new ModuleAttributes(view);
    }

    @Override
    protected void updateView(Activity activity, Object viewAttributes, View view, ModuleDescription businessObject, int position)
    {
      ((ModuleAttributes) viewAttributes).update(businessObject);
    }

    @Override
    public Intent computeIntent(Activity activity, Object viewAttributes, View view, ModuleDescription businessObject, DetailsProvider.ObjectEvent objectEvent)
    {
      if (objectEvent == DetailsProvider.ObjectEvent.Clicked)
      {
        return new Intent(activity, ModulesActivity.getModuleActivityClass(businessObject.type));
      }
      return null;
    }

  }

  /**
   * Returns the activity a module starts with.
   */
  static Class<? extends Activity> getModuleActivityClass(ModuleDescription.Type type)
  {
    switch (type)
    {
    case Gallery:
      return PhotoGalleryListActivity.class;
    case CoverFlow:
      return GalleryActivity.class;
    case Map:
      return VenuesGroupActivity.class;
    case Headlines:
      return HeadlinesActivity.class;
    case Indicators:
      return CountriesListActivity.class;
    case NewsFeed:
      return HeteroListActivity.class;
    case DataStreaming:
      return DataStreamingActivity.class;
    case MessagingNotification:
      return MessagingNotificationActivity.class;
    case Theme:
      return ThemeActivity.class;
    default:
      return null;
    }
  }

  @Override
  public List<? extends DetailsProvider.BusinessViewWrapper<?>> retrieveBusinessObjectsList()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    final List<DetailsProvider.BusinessViewWrapper<?>> wrappers = new ArrayList<DetailsProvider.BusinessViewWrapper<?>>();
    for (ModuleDescription moduleDescription : ModuleDescription.getModules(getApplicationContext()))
    {
      wrappers.add(new ModuleItem(moduleDescription));
    }
    return wrappers;
  }

  @Override
  public List<StaticMenuCommand> getMenuCommands()
  {
    return ModulesGroupActivity.getMenuCommonCommands(this);
  }

}
