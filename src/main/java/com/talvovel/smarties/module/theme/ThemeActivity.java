/*
 * Shows one string array resource in two widgets, a spinner and a list, through the framework's
 * life-cycle callbacks. Adapters are built first, then the layout is inflated and its views are
 * looked up, and finally the adapters are attached. Each callback relies on the fields set by the
 * one before it.
 */
package com.talvovel.smarties.module.theme;

import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.talvovel.droid4me.app.SmartActivity;
import com.talvovel.droid4me.framework.LifeCycle;
import com.talvovel.smarties.R;

/**
 * The activity in charge of displaying the theme widgets: a spinner and a list filled with the planets.
 * 
 */
public class ThemeActivity extends SmartActivity
{

  private ArrayAdapter<CharSequence> spinAdapter;

  private ArrayAdapter<CharSequence> listAdapter;

  private ListView listTheme;

  private Spinner spinTheme;

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    // Both adapters read the same array resource and differ only in row layout, so the spinner and
    // the list show the same items.
    spinAdapter = ArrayAdapter.createFromResource(this, R.array.planets, android.R.layout.simple_spinner_item);
    listAdapter = ArrayAdapter.createFromResource(this, R.array.planets, android.R.layout.simple_list_item_1);
  }

  @Override
  public void onRetrieveDisplayObjects()
  {
    setContentView(R.layout.theme_layout);

    // Keeps the soft keyboard hidden whenever this window takes focus.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    listTheme = (ListView) findViewById(R.id.listTheme);
    spinTheme = (Spinner) findViewById(R.id.spinTheme);

  }

  @Override
  public void onFulfillDisplayObjects()
  {
    // Sets the layout of the rows in the opened drop-down, which is separate from the
    // collapsed-item layout given when the adapter was created.
    spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinTheme.setAdapter(spinAdapter);

    listTheme.setAdapter(listAdapter);
  }

  /**
   * Left empty because the adapters hold fixed resource content, so nothing is refreshed here.
   */
  @Override
  public void onSynchronizeDisplayObjects()
  {

  }

}
