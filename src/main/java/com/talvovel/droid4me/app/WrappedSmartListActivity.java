package com.talvovel.droid4me.app;

import android.content.Context;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talvovel.droid4me.framework.DetailsProvider;
import com.talvovel.droid4me.framework.Events;
import com.talvovel.droid4me.framework.LifeCycle;
import com.talvovel.droid4me.menu.MenuCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * A Smart activity which displays its business objects in a list, each row through its
 * {@link DetailsProvider.BusinessViewWrapper wrapper}: the wrapper builds and binds the row, and receives its clicks,
 * its horizontal swipes and its context menu.
 */
public abstract class WrappedSmartListActivity
    extends SmartActivity
{

  /**
   * The content of the activity.
   */
  private WrappedSmartListActivity.SmartListView smartListView;

  /**
   * The adapter of the list, set when the display objects are fulfilled.
   */
  private WrappedSmartListActivity.WrappersAdapter adapter;

  /**
   * The list last returned by {@link #retrieveBusinessObjectsList()}, which the adapter copies when notified.
   */
  private List<? extends DetailsProvider.BusinessViewWrapper<?>> businessObjectsList;

  /**
   * The commands of the context menu being shown.
   */
  private List<MenuCommand<Object>> contextMenuCommands;

  /**
   * The business object of the context menu being shown.
   */
  private Object contextMenuBusinessObject;

  /**
   * A list with header and footer views fixed above and below it.
   */
  public static final class SmartListView
      extends LinearLayout
  {

    /**
     * The list.
     */
    private final ListView listView;

    /**
     * The number of header views, which come before the list.
     */
    private int headersCount;

    private SmartListView(Context context)
    {
      super(context);
      setOrientation(LinearLayout.VERTICAL);
      listView = new ListView(context);
      addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 1));
    }

    public ListView getListView()
    {
      return listView;
    }

    /**
     * Adds a header view above the list, below the previous headers, or a footer view below the list and the previous
     * footers. The views are always fixed: they are not part of the list, and do not scroll with it.
     */
    public void setHeaderFooterView(boolean isHeader, boolean fixed, View view)
    {
      final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      if (isHeader == true)
      {
        addView(view, headersCount++, layoutParams);
      }
      else
      {
        addView(view, layoutParams);
      }
    }

  }

  /**
   * Shows its own copy of the business objects list, whose items are the wrappers.
   */
  private final class WrappersAdapter
      extends BaseAdapter
  {

    /**
     * The wrappers shown.
     */
    private final List<DetailsProvider.BusinessViewWrapper<?>> wrappers = new ArrayList<DetailsProvider.BusinessViewWrapper<?>>();

    public int getCount()
    {
      return wrappers.size();
    }

    public Object getItem(int position)
    {
      return wrappers.get(position);
    }

    public long getItemId(int position)
    {
      return position;
    }

    @Override
    public int getViewTypeCount()
    {
      return WrappedSmartListActivity.this.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position)
    {
      final DetailsProvider.BusinessViewWrapper<Object> wrapper = getWrapper(position);
      return wrapper.getType(position, wrapper.getBusinessObject());
    }

    @Override
    public boolean areAllItemsEnabled()
    {
      return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
      final DetailsProvider.BusinessViewWrapper<Object> wrapper = getWrapper(position);
      return wrapper.isEnabled(wrapper.getBusinessObject());
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
      return getWrapper(position).getView(WrappedSmartListActivity.this, convertView, position);
    }

  }

  /**
   * Called by {@link #onRetrieveBusinessObjects()}.
   * 
   * @return the wrappers of the business objects to display, or null when there are none
   */
  public abstract List<? extends DetailsProvider.BusinessViewWrapper<?>> retrieveBusinessObjectsList()
      throws LifeCycle.BusinessObjectUnavailableException;

  /**
   * @return the number of view types the wrappers return; 1 by default
   */
  public int getViewTypeCount()
  {
    return 1;
  }

  public WrappedSmartListActivity.SmartListView getSmartListView()
  {
    return smartListView;
  }

  /**
   * Sets the list as the content: a click on a row, and a horizontal swipe over it, are sent to its wrapper, and a long
   * click opens its context menu.
   */
  public void onRetrieveDisplayObjects()
  {
    smartListView = new WrappedSmartListActivity.SmartListView(this);
    setContentView(smartListView);
    final ListView listView = smartListView.getListView();
    registerForContextMenu(listView);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        onObjectEvent(view, position, DetailsProvider.ObjectEvent.Clicked);
      }
    });
    final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener()
    {
      @Override
      public boolean onFling(MotionEvent downEvent, MotionEvent upEvent, float velocityX, float velocityY)
      {
        final float deltaX = upEvent.getX() - downEvent.getX();
        final int position = listView.pointToPosition((int) downEvent.getX(), (int) downEvent.getY());
        if (Math.abs(deltaX) <= Math.abs(upEvent.getY() - downEvent.getY()) || position == AdapterView.INVALID_POSITION
            || adapter.isEnabled(position) == false)
        {
          return false;
        }
        onObjectEvent(listView.getChildAt(position - listView.getFirstVisiblePosition()), position,
            deltaX > 0 ? DetailsProvider.ObjectEvent.WipedLeftToRight : DetailsProvider.ObjectEvent.WipedRightToLeft);
        return true;
      }
    });
    listView.setOnTouchListener(new View.OnTouchListener()
    {
      public boolean onTouch(View view, MotionEvent event)
      {
        if (gestureDetector.onTouchEvent(event) == true)
        {
          // The list gets a cancellation instead of the end of the swipe, so that neither a click nor a long click
          // follows
          event.setAction(MotionEvent.ACTION_CANCEL);
        }
        return false;
      }
    });
  }

  /**
   * Keeps the list {@link #retrieveBusinessObjectsList()} returns.
   */
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    businessObjectsList = retrieveBusinessObjectsList();
  }

  /**
   * Sets the adapter of the list, filled with the business objects.
   */
  public void onFulfillDisplayObjects()
  {
    adapter = new WrappedSmartListActivity.WrappersAdapter();
    copyBusinessObjectsList();
    smartListView.getListView().setAdapter(adapter);
  }

  public void onSynchronizeDisplayObjects()
  {
  }

  /**
   * Copies, on the UI thread, the current content of the list last returned by {@link #retrieveBusinessObjectsList()}
   * into the list view; nothing happens before the display objects are fulfilled.
   * 
   * @param flag
   *          not used: the list view keeps its position in any case
   */
  public void notifyBusinessObjectsChanged(boolean flag)
  {
    runOnUiThread(new Runnable()
    {
      public void run()
      {
        if (adapter != null)
        {
          copyBusinessObjectsList();
          adapter.notifyDataSetChanged();
        }
      }
    });
  }

  /**
   * Retrieves the business objects again, then shows them in the list view through
   * {@link #notifyBusinessObjectsChanged(boolean)}.
   */
  public void refreshBusinessObjectsAndDisplayAndNotifyBusinessObjectsChanged(final boolean flag)
  {
    refreshBusinessObjectsAndDisplay(true, new Events.OnCompletion()
    {
      public void done()
      {
        notifyBusinessObjectsChanged(flag);
      }
    });
  }

  /**
   * Fills the context menu of a row from its wrapper.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, view, menuInfo);
    final DetailsProvider.BusinessViewWrapper<Object> wrapper = getWrapper(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
    contextMenuBusinessObject = wrapper.getBusinessObject();
    contextMenuCommands = wrapper.getMenuCommands(this, contextMenuBusinessObject);
    if (contextMenuCommands != null)
    {
      final String name = wrapper.getName(contextMenuBusinessObject);
      if (name != null)
      {
        menu.setHeaderTitle(name);
      }
      SmartCommons.populateMenu(menu, contextMenuCommands);
      SmartCommons.enableMenu(menu, contextMenuCommands, contextMenuBusinessObject);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    return SmartCommons.runMenuCommand(item, contextMenuCommands, contextMenuBusinessObject);
  }

  @SuppressWarnings("unchecked")
  private DetailsProvider.BusinessViewWrapper<Object> getWrapper(int position)
  {
    return (DetailsProvider.BusinessViewWrapper<Object>) adapter.getItem(position);
  }

  private void copyBusinessObjectsList()
  {
    adapter.wrappers.clear();
    if (businessObjectsList != null)
    {
      adapter.wrappers.addAll(businessObjectsList);
    }
  }

  private boolean onObjectEvent(View view, int position, DetailsProvider.ObjectEvent objectEvent)
  {
    final DetailsProvider.BusinessViewWrapper<Object> wrapper = getWrapper(position);
    return wrapper.onObjectEvent(this, view.getTag(), view, wrapper.getBusinessObject(), objectEvent);
  }

}
