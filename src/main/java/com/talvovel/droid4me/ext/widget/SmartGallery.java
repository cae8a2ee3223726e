package com.talvovel.droid4me.ext.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

/**
 * A gallery whose listeners are the {@link SmartAdapterView} ones, and which may ignore the layout
 * requests for a while.
 */
public class SmartGallery
    extends Gallery
    implements SmartAdapterView<SpinnerAdapter>
{

  /**
   * While true, {@link #requestLayout()} does nothing.
   */
  private boolean discardLayoutRequests;

  /**
   * The last touch down, kept while a child, such as a list, takes the touches.
   */
  private MotionEvent downEvent;

  /**
   * The layout parameters of the children of the gallery.
   */
  public static class LayoutParams
      extends Gallery.LayoutParams
  {

    public LayoutParams(int width, int height)
    {
      super(width, height);
    }

  }

  public SmartGallery(Context context)
  {
    super(context);
  }

  public SmartGallery(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public SmartGallery(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  /**
   * @param discardLayoutRequests
   *          true to ignore the layout requests, as those a child raises when its image changes,
   *          until this is called with false
   */
  public void discardLayoutRequests(boolean discardLayoutRequests)
  {
    this.discardLayoutRequests = discardLayoutRequests;
  }

  @Override
  public void requestLayout()
  {
    if (discardLayoutRequests == false)
    {
      super.requestLayout();
    }
  }

  /**
   * Keeps the position selected before the adapter is set or replaced, within the count of the new
   * adapter, instead of going back to the first item.
   */
  @Override
  public void setAdapter(SpinnerAdapter adapter)
  {
    final int position = getSelectedItemPosition();
    super.setAdapter(adapter);
    if (position != AdapterView.INVALID_POSITION && position < adapter.getCount())
    {
      setSelection(position);
    }
  }

  /**
   * Takes the touches from the child they went down on, such as a list which would keep them, once
   * they move horizontally, so that a swipe over any child scrolls the gallery.
   */
  @Override
  public boolean onInterceptTouchEvent(MotionEvent event)
  {
    if (event.getAction() == MotionEvent.ACTION_DOWN)
    {
      downEvent = MotionEvent.obtain(event);
    }
    else if (event.getAction() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downEvent.getX()) > ViewConfiguration.get(getContext()).getScaledTouchSlop())
    {
      // The gallery scrolls from where the touch went down
      onTouchEvent(downEvent);
      return true;
    }
    return false;
  }

  /**
   * @param shouldCallback
   *          false to only scroll to an item which is clicked while it is not selected
   */
  @Override
  public void setCallbackOnUnselectedItemClick(boolean shouldCallback)
  {
    super.setCallbackOnUnselectedItemClick(shouldCallback);
  }

  public void setOnItemClickListener(final SmartAdapterView.OnItemClickListener listener)
  {
    super.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {

      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        listener.onItemClick(SmartGallery.this, view, position, id);
      }

    });
  }

  public void setOnItemSelectedListener(final SmartAdapterView.OnItemSelectedListener listener)
  {
    super.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {

      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        listener.onItemSelected(SmartGallery.this, view, position, id);
      }

      public void onNothingSelected(AdapterView<?> parent)
      {
        listener.onNothingSelected(SmartGallery.this);
      }

    });
  }

  public void setOnItemLongClickListener(final SmartAdapterView.OnItemLongClickListener listener)
  {
    super.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
    {

      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
      {
        return listener.onItemLongClick(SmartGallery.this, view, position, id);
      }

    });
  }

}
