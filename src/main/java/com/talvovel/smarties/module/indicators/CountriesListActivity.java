/*
 * Lists the countries returned by WorldBankWs, leaving out those passed in the "COUNTRY" extra,
 * and sends the chosen ones on under the same extra to IndicatorsListActivity. A tap on a row
 * sends that country at once, unless selection mode, toggled from the options menu, is on; in that
 * mode taps flip check icons and the footer's compare button sends every checked row. The
 * selectionMode field is shared by the row views, the click handling and sendCountries, and
 * switchSelectionMode keeps the list's choice mode, the footer and the checks in step with it.
 * When the screen was opened with ACTION_PICK, the countries go back to the caller as a result;
 * otherwise a new indicators screen is started.
 */
package com.talvovel.smarties.module.indicators;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.WrappedSmartListActivity;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.ext.download.AdvancedImageDownloader;
import com.talvovel.droid4me.framework.Commands;
import com.talvovel.droid4me.framework.DetailsProvider;
import com.talvovel.droid4me.framework.LifeCycle;
import com.talvovel.droid4me.menu.MenuCommand;
import com.talvovel.droid4me.menu.StaticMenuCommand;
import com.talvovel.smarties.R;
import com.talvovel.smarties.SmartiesApplication;
import com.talvovel.smarties.bo.WorldBankCountry;
import com.talvovel.smarties.service.WorldBankWs;

import java.util.ArrayList;
import java.util.List;

public final class CountriesListActivity
    extends WrappedSmartListActivity
    implements LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy, AppPublics.SendLoadingIntent, AppPublics.BroadcastListenerProvider, View.OnClickListener
{

  /**
   * Holds the countries to leave out of the list; it is matched with contains, so it relies on how
   * WorldBankCountry defines equals.
   */
  ArrayList<WorldBankCountry> listFilterCountry;

  private View footer;

  /**
   * Set to true only when the launching intent's action is ACTION_PICK, and it decides in
   * sendCountries between returning a result and starting a new screen.
   */
  private Boolean sendResult = false;

  public Boolean selectionMode = false;

  @Override
  public void onRetrieveDisplayObjects()
  {
    super.onRetrieveDisplayObjects();
    getSmartListView().getListView().setScrollingCacheEnabled(false);
    getSmartListView().getListView().setBackgroundResource(R.drawable.worldbank_background);

    // The footer holds the compare and cancel buttons handled by onClick; switchSelectionMode
    // shows it on entering selection mode and hides it on leaving.
    footer = LayoutInflater.from(this).inflate(R.layout.homo_footer_country, null);
    ((Button) footer.findViewById(R.id.compare)).setOnClickListener(this);
    ((Button) footer.findViewById(R.id.cancel)).setOnClickListener(this);
    getSmartListView().setHeaderFooterView(false, true, footer);

  	Intent intent = this.getIntent();
  	String action = intent.getAction();
  	// Starting from an empty list means the filter holds nothing, rather than null, when the
  	// intent has no "COUNTRY" extra.
  	listFilterCountry = new ArrayList<WorldBankCountry>();
  	if (action != null && action.equals(Intent.ACTION_PICK))
  	{
  		sendResult = true;
  	}
  	if (intent.hasExtra("COUNTRY"))
  	{
  		// Unchecked cast: the extra must be an ArrayList of WorldBankCountry, which is the form
  		// sendCountries puts into it.
  		listFilterCountry = (ArrayList<WorldBankCountry>) intent.getSerializableExtra("COUNTRY");
  	}
  }

  /**
   * Fetches all countries and wraps each one not found in listFilterCountry; for example, 3
   * fetched countries with one of them in the filter give 2 rows. A CacheException is rethrown as
   * BusinessObjectUnavailableException with the cause attached.
   */
  public List<? extends DetailsProvider.BusinessViewWrapper<?>> retrieveBusinessObjectsList()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    List<WorldBankCountry> countries;
    try
    {
      countries = WorldBankWs.getInstance().getCountries();
      if (log.isInfoEnabled())
      {
        log.info("Received the following number of info elements: " + countries.size());
      }
    }
    catch (Values.CacheException exception)
    {
      throw new LifeCycle.BusinessObjectUnavailableException("Cannot access to the countries data", exception);
    }
    final List<DetailsProvider.BusinessViewWrapper<?>> wrapper = new ArrayList<DetailsProvider.BusinessViewWrapper<?>>();
    for (WorldBankCountry country : countries)
    {
    	if (!listFilterCountry.contains(country))
    	{
    		wrapper.add(new CountryItem(country));
    	}
    }
    return wrapper;
  }

  @Override
  public List<StaticMenuCommand> getMenuCommands()
  {
    List<StaticMenuCommand> commands = new ArrayList<StaticMenuCommand>();
    // The only options-menu entry, and the way selection mode is first turned on.
    commands.add(new StaticMenuCommand(R.string.Indicators_menu_selectionMode, '1', 's', android.R.drawable.ic_menu_agenda, new Commands.StaticEnabledExecutable()
    {
      public void run()
      {
        switchSelectionMode();
      }
    }));
    return commands;
  }

  public AppPublics.BroadcastListener getBroadcastListener()
  {
    return new AppPublics.LoadingBroadcastListener(this)
    {
      @Override
      protected void onLoading(boolean isLoading)
      {
        // Loading state is shown through the activity's indeterminate progress indicator, not in
        // the list.
        setProgressBarIndeterminateVisibility(isLoading);
      }
    };
  }

  /**
   * Keeps the child views of one row so updates need no further lookups.
   */
  private final class CountryAttribute
  {

    private final TextView title;

    private final TextView description;

    private final ImageView image;

    private final ImageView selection;

    public CountryAttribute(View view)
    {
      title = (TextView) view.findViewById(R.id.itemTitle);
      description = (TextView) view.findViewById(R.id.itemDescription);
      image = (ImageView) view.findViewById(R.id.flagView);
      selection = (ImageView) view.findViewById(R.id.countrySelection);
    }

    public void update(Handler handler, WorldBankCountry businessObject, CountryItem item)
    {
      title.setText(businessObject.name);
      description.setText(businessObject.capital);
      final AdvancedImageDownloader downloader = AdvancedImageDownloader.getInstance();
      // The flag image is fetched with the given handler, and no_flag serves both while it loads
      // and when no image is available.
      downloader.get(image, businessObject.urlFlag, new AdvancedImageDownloader.TemporaryAndNoImageSpecs(R.drawable.no_flag, R.drawable.no_flag), handler,
          SmartiesApplication.IMAGE_INSTRUCTIONS);
      // The check icon is visible only in selection mode, and it is redrawn from item.selected
      // each time the row is bound.
      selection.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
      setSelection(item.selected);
    }

    public void setSelection(boolean checked)
    {
      selection.setImageResource(checked ? R.drawable.btn_check_buttonless_on : R.drawable.btn_check_buttonless_off);
    }

  }

  /**
   * Wraps one country for the list; its selected flag drives only the row's check icon, while
   * sendCountries reads the ListView's checked positions.
   */
  protected final class CountryItem
      extends DetailsProvider.BusinessViewWrapper<WorldBankCountry>
  {

    private boolean selected;

    public CountryItem(WorldBankCountry businessObject)
    {
      super(businessObject);
    }

    @Override
    protected View createNewView(Activity activity, WorldBankCountry businessObject)
    {
      return LayoutInflater.from(activity).inflate(R.layout.homo_list_country, null);
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, WorldBankCountry businessObject)
    {
      return new CountryAttribute(view);
    }

    @Override
    protected void updateView(Activity activity, Object viewAttribute, View view, WorldBankCountry businessObject, int position)
    {
      ((CountryAttribute) viewAttribute).update(getHandler(), businessObject, this);
    }

    @Override
    public boolean onObjectEvent(final Activity activity, Object viewAttributes, View view, final WorldBankCountry businessObject, DetailsProvider.ObjectEvent objectEvent)
    {
      // In selection mode a click only flips the flag and icon and is reported as handled;
      // otherwise this country is sent and the event still goes on to the base class.
      if (objectEvent == DetailsProvider.ObjectEvent.Clicked)
      {
        if (selectionMode)
        {
          ((CountryAttribute) viewAttributes).setSelection(switchSelected());
          return true;
        }

        sendCountries(activity, businessObject);
      }
      return super.onObjectEvent(activity, viewAttributes, view, businessObject, objectEvent);
    }

    private boolean switchSelected()
    {
      this.selected = !selected;
      return selected;
    }

    @Override
    public List<MenuCommand<WorldBankCountry>> getMenuCommands(final Activity activity, final WorldBankCountry businessObject)
    {
      List<MenuCommand<WorldBankCountry>> commands = new ArrayList<MenuCommand<WorldBankCountry>>();
      commands.add(new MenuCommand<WorldBankCountry>(R.string.Indicators_menu_selectCountry, '1', 's', android.R.drawable.ic_menu_edit, new Commands.EnabledExecutable<WorldBankCountry>()
      {
        public void run(WorldBankCountry businessObject)
        {
          // Leaves the selection mode, with its footer and checks, so that only this country is
          // sent
          if (selectionMode == true)
          {
            switchSelectionMode();
          }
          sendCountries(activity, businessObject);
        }
      }));
      return commands;
    }

  }


  /**
   * In selection mode businessObject is ignored and the countries come from the ListView's checked
   * positions; otherwise the list holds only businessObject.
   */
  private void sendCountries(final Activity activity, final WorldBankCountry businessObject)
  {
    final Intent intent = new Intent(getApplicationContext(), IndicatorsListActivity.class);

    final ArrayList<WorldBankCountry> listCountry = new ArrayList<WorldBankCountry>();

    if (selectionMode)
    {
      final ListView itemList = getSmartListView().getListView();
      final SparseBooleanArray checkedPos = itemList.getCheckedItemPositions();

      // Every list position is tested, and each checked one is cast to CountryItem to read its
      // country.
      for (int position = 0; position < itemList.getCount(); position++)
      {
        if (checkedPos.get(position))
        {
          if (log.isDebugEnabled())
          {
            log.debug("+ Adding to INTENT this contry ----------------------------- " + ((CountryItem) itemList.getItemAtPosition(position)).getBusinessObject().name);
          }
          listCountry.add(((CountryItem) itemList.getItemAtPosition(position)).getBusinessObject());
        }
      }
      // With nothing checked the user gets a toast and the screen stays in selection mode, so
      // choices can go on.
      if (listCountry.size() <= 0)
      {
        Toast.makeText(getApplicationContext(), R.string.Indicators_toast_selectCountries, Toast.LENGTH_SHORT).show();
        return;
      }
      // Selection mode is left before sending, which hides the footer and sets the choice mode
      // back to NONE.
      this.switchSelectionMode();
    }
    else
    {
      listCountry.add(businessObject);
    }

    intent.putExtra("COUNTRY", listCountry);
    // Without ACTION_PICK the indicators screen opens over this one; with it, the list goes back
    // to the caller as an OK result and this screen closes.
    if (!sendResult)
    {
      if (log.isDebugEnabled())
      {
        log.debug("+ The variable 'sendResult' is " + sendResult.toString() + ", start a new Indicator Activity.");
      }
      activity.startActivity(intent);
    }
    else
    {
      if (log.isDebugEnabled())
      {
        log.debug("+ The variable 'sendResult' is " + sendResult.toString() + ", send the result to father Indicator Activity.");
      }
      activity.setResult(Activity.RESULT_OK, intent);
      finish();
    }
  }

  /**
   * Flipping the flag, the list's choice mode and the footer together keeps them in agreement; a
   * menu entry, the cancel button and sendCountries all come through here.
   */
  private void switchSelectionMode()
  {
    selectionMode = !selectionMode;
    getSmartListView().getListView().setChoiceMode(selectionMode ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
    footer.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
    // This runs after the choice mode changes, so clearing happens only when entering selection
    // mode; on leaving the mode is NONE and the check below skips it.
    this.clearCheckList();
  }

  private void clearCheckList()
  {
    final ListView itemList = getSmartListView().getListView();
    // Checked positions are cleared only while the list is in multiple-choice mode.
    if (itemList.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE)
    {
      final SparseBooleanArray checkedPos = itemList.getCheckedItemPositions();
      for (int position = 0; position < itemList.getCount(); position++)
      {
        if (checkedPos.get(position))
        {
          itemList.setItemChecked(position, false);
          ((CountryItem) itemList.getItemAtPosition(position)).selected = false;
        }
      }
    }
  }

  /**
   * Footer buttons only: compare passes null because in selection mode sendCountries reads the
   * checked positions instead, and cancel toggles selection mode off.
   */
  public void onClick(View view)
  {
    switch (view.getId())
    {
      case R.id.compare:
        sendCountries(this, null);
        break;

      case R.id.cancel:
        switchSelectionMode();
        break;
    }
  }
}
