package com.talvovel.droid4me.framework;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.talvovel.droid4me.menu.MenuCommand;

import java.util.List;

/**
 * Describes how the business objects of a list are displayed, and how their rows react to the user.
 */
public interface DetailsProvider
{

  /**
   * What the user did on a row.
   */
  public enum ObjectEvent
  {
    Clicked, WipedLeftToRight, WipedRightToLeft
  }

  /**
   * Wraps a business object displayed as a row of a list: it builds, binds and reacts for that row.
   */
  public abstract static class BusinessViewWrapper<T>
  {

    /**
     * The wrapped business object.
     */
    private final T businessObject;

    public BusinessViewWrapper(T businessObject)
    {
      this.businessObject = businessObject;
    }

    public final T getBusinessObject()
    {
      return businessObject;
    }

    /**
     * @return the view type of the row, between 0 and the view type count of the list minus 1
     */
    public int getType(int position, T businessObject)
    {
      return 0;
    }

    protected abstract View createNewView(Activity activity, T businessObject);

    /**
     * @return the object which holds the widgets of a newly created view; it is given back to
     *         {@link #updateView(Activity, Object, View, Object, int)} and to the events of the row
     */
    protected abstract Object extractNewViewAttributes(Activity activity, View view, T businessObject);

    protected abstract void updateView(Activity activity, Object viewAttributes, View view, T businessObject, int position);

    /**
     * Starts the intent {@link #computeIntent(Activity, Object, View, Object, DetailsProvider.ObjectEvent)} gives, if
     * any.
     * 
     * @return true when the event has been consumed
     */
    public boolean onObjectEvent(Activity activity, Object viewAttributes, View view, T businessObject, DetailsProvider.ObjectEvent objectEvent)
    {
      final Intent intent = computeIntent(activity, viewAttributes, view, businessObject, objectEvent);
      if (intent != null)
      {
        activity.startActivity(intent);
        return true;
      }
      else
      {
        return false;
      }
    }

    /**
     * @return the intent to start on that event, or null
     */
    public Intent computeIntent(Activity activity, Object viewAttributes, View view, T businessObject, DetailsProvider.ObjectEvent objectEvent)
    {
      return null;
    }

    public boolean isEnabled(T businessObject)
    {
      return true;
    }

    /**
     * @return the title of the context menu of the row, or null
     */
    public String getName(T businessObject)
    {
      return null;
    }

    /**
     * @return the commands of the context menu of the row, or null when it has none
     */
    public List<MenuCommand<T>> getMenuCommands(Activity activity, T businessObject)
    {
      return null;
    }

    /**
     * Creates the view of the row when no view is given for reuse, keeping its attributes as its tag, then binds it.
     */
    public final View getView(Activity activity, View convertView, int position)
    {
      final View view;
      if (convertView == null)
      {
        view = createNewView(activity, businessObject);
        view.setTag(extractNewViewAttributes(activity, view, businessObject));
      }
      else
      {
        view = convertView;
      }
      updateView(activity, view.getTag(), view, businessObject, position);
      return view;
    }

  }

}
