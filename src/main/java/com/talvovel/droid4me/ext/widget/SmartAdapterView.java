package com.talvovel.droid4me.ext.widget;

import android.view.View;
import android.widget.Adapter;

/**
 * A view whose children come from an adapter, with the listeners of its items.
 * 
 * @param <T>
 *          the adapter
 */
public interface SmartAdapterView<T extends Adapter>
{

  /**
   * Told when an item is clicked.
   */
  interface OnItemClickListener
  {

    void onItemClick(SmartAdapterView<?> parent, View view, int position, long id);

  }

  /**
   * Told when an item is selected, or when the selection disappears.
   */
  interface OnItemSelectedListener
  {

    void onItemSelected(SmartAdapterView<?> parent, View view, int position, long id);

    void onNothingSelected(SmartAdapterView<?> parent);

  }

  /**
   * Told when an item is long clicked.
   */
  interface OnItemLongClickListener
  {

    /**
     * @return true if the long click has been consumed
     */
    boolean onItemLongClick(SmartAdapterView<?> parent, View view, int position, long id);

  }

}
