/*
 * Lists World Bank indicators grouped by topic for the countries received in the intent under
 * "COUNTRY", above a header gallery showing those countries' flags. On its first call,
 * retrieveBusinessObjectsList fetches indicators and topics from WorldBankWs and groups them into
 * a topic-to-indicators map. Every call then flattens that map into list rows: a topic title, the
 * first sizeItemInList indicators of that topic, and a "more" row when some are left out. Clicking
 * "more" widens the topic and refreshes, while clicking an indicator opens ViewIndicatorActivity
 * for the current countries. The country list is shared by the gallery, the compare menu, the
 * picker result and the indicator clicks, and onFulfillDisplayObjects reads the header that
 * onRetrieveDisplayObjects inflates.
 */
package com.talvovel.smarties.module.indicators;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.WrappedSmartListActivity;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.ext.download.AdvancedImageDownloader;
import com.talvovel.droid4me.framework.Commands;
import com.talvovel.droid4me.framework.DetailsProvider;
import com.talvovel.droid4me.framework.LifeCycle;
import com.talvovel.droid4me.menu.StaticMenuCommand;
import com.talvovel.smarties.R;
import com.talvovel.smarties.SmartiesApplication;
import com.talvovel.smarties.bo.WorldBankCountry;
import com.talvovel.smarties.bo.WorldBankIndicator;
import com.talvovel.smarties.bo.WorldBankTopic;
import com.talvovel.smarties.service.WorldBankWs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Displays the list of the indicators grouped by topics.
 * 
 */
public final class IndicatorsListActivity
    extends WrappedSmartListActivity
    implements LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy, AppPublics.SendLoadingIntent, AppPublics.BroadcastListenerProvider
{
  /**
   * Holds the single text view of a "more" row; update ignores both the handler and the topic and
   * always shows the same label.
   */
  private static class MoreAttribute
  {

    private final TextView title;

    public MoreAttribute(View businessView)
    {
      title = (TextView) businessView.findViewById(R.id.text);
    }

    public void update(Handler handler, WorldBankTopic businessObject)
    {
      title.setText(R.string.more);
    }

  }

  /**
   * Closing row of a topic that shows fewer indicators than it holds, using view type 0; it is an
   * inner class so that its click can trigger the activity's refresh.
   */
  private final class MoreItem
      extends DetailsProvider.BusinessViewWrapper<WorldBankTopic>
  {

    public MoreItem(WorldBankTopic businessObject)
    {
      super(businessObject);
    }

    @Override
    public int getType(int position, WorldBankTopic businessObject)
    {
      return 0;
    }

    @Override
    protected View createNewView(Activity activity, WorldBankTopic businessObject)
    {
      return LayoutInflater.from(activity).inflate(R.layout.photo_gallery_list_more, null);
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View businessView, WorldBankTopic businessObject)
    {
      return new MoreAttribute(businessView);
    }

    @Override
    protected void updateView(Activity activity, Object viewAttributes, View businessView, WorldBankTopic businessObject, int position)
    {
      ((MoreAttribute) viewAttributes).update(getHandler(), businessObject);
    }

    @Override
    public boolean onObjectEvent(Activity activity, Object viewAttributes, View businessView, WorldBankTopic businessObject, DetailsProvider.ObjectEvent event)
    {
      // Adds five more visible indicators to this topic and rebuilds the rows; the map is already
      // filled, so the refresh only re-flattens it. For example, a topic with 12 indicators goes
      // from showing 1 to 6, then 11, then all 12, at which point no "more" row is added.
      if (event == DetailsProvider.ObjectEvent.Clicked)
      {
        businessObject.sizeItemInList += 5;
        refreshBusinessObjectsAndDisplayAndNotifyBusinessObjectsChanged(true);
      }
      return super.onObjectEvent(activity, viewAttributes, businessView, businessObject, event);
    }
  }

  /**
   * Title row of a topic, using view type 2.
   */
  public final static class TopicItem
      extends DetailsProvider.BusinessViewWrapper<WorldBankTopic>
  {

    public TopicItem(WorldBankTopic businessObject)
    {
      super(businessObject);
    }

    @Override
    public int getType(int position, WorldBankTopic businessObject)
    {
      return 2;
    }

    @Override
    protected View createNewView(Activity activity, WorldBankTopic businessObject)
    {
      return LayoutInflater.from(activity).inflate(R.layout.list_item_topic, null);
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View businessView, WorldBankTopic businessObject)
    {
      return new TopicAttribute(businessView);
    }

    @Override
    protected void updateView(Activity activity, Object viewAttributes, View businessView, WorldBankTopic businessObject, int position)
    {
      ((TopicAttribute) viewAttributes).update(activity, businessObject);
    }

  }

  public static class TopicAttribute
  {

    private final TextView title;

    public TopicAttribute(View businessView)
    {
      title = (TextView) businessView.findViewById(R.id.topicTitle);
    }

    public void update(Activity activity, WorldBankTopic businessObject)
    {
      // indicatorsCount is set by retrieveBusinessObjectsList just before the TopicItem is
      // created, so the title shows the number of indicators grouped under that topic.
      title.setText(activity.getString(R.string.IndicatorsList_topic, businessObject.name, businessObject.indicatorsCount));
    }

  }

  /**
   * The request code used when picking other countries to compare with.
   */
  private static final int GET_COUTRY_FOR_COMPARE = 0;

  public static final String RESULT_ATTENDED = "sendResult";

  private Gallery galleryCountry;

  private final int page = 1;

  /**
   * Filled only once, on the first retrieval. The LinkedHashMap keeps topics in the web service's
   * order, with the "other" topic last, and lookups by an indicator's topics depend on
   * WorldBankTopic equality.
   */
  private final Map<WorldBankTopic, List<WorldBankIndicator>> mapIndicatorTopic;

  /**
   * Null until the first retrieval copies the intent's countries; from then on it is changed only
   * by gallery long-presses and compare results.
   */
  private ArrayList<WorldBankCountry> listCountry;

  private View header;

  public IndicatorsListActivity()
  {
    mapIndicatorTopic = new LinkedHashMap<WorldBankTopic, List<WorldBankIndicator>>();
  }

  @Override
  public void onRetrieveDisplayObjects()
  {
    // A window feature must be requested before the content view is set, so this happens before
    // the super call.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

    super.onRetrieveDisplayObjects();
    getSmartListView().getListView().setScrollingCacheEnabled(false);
    getSmartListView().getListView().setBackgroundResource(R.drawable.worldbank_background);
    header = LayoutInflater.from(this).inflate(R.layout.homo_title_indicator, null);
    // The header holds the flag gallery, the country name and the progress bar, all of which are
    // looked up again later.
    getSmartListView().setHeaderFooterView(true, true, header);
    Toast.makeText(IndicatorsListActivity.this, R.string.Indicators_toast_compareCountry, Toast.LENGTH_LONG).show();
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<? extends DetailsProvider.BusinessViewWrapper<?>> retrieveBusinessObjectsList() throws LifeCycle.BusinessObjectUnavailableException
  {
    // Built on every call, but it becomes a map key only during the first fill; its
    // Integer.MAX_VALUE id sets it apart from the topics of the web service.
    final WorldBankTopic otherTopic = new WorldBankTopic(Integer.MAX_VALUE, getString(R.string.Indicators_otherTopic));

    // The countries to get indicator for, taken from the intent on the first retrieval only, so
    // that the countries compared or removed since stay through a refresh
    if (listCountry == null)
    {
      listCountry = new ArrayList<WorldBankCountry>();
      final ArrayList<WorldBankCountry> countries = (ArrayList<WorldBankCountry>) getIntent().getSerializableExtra("COUNTRY");
      listCountry.addAll(countries);
    }

    final List<DetailsProvider.BusinessViewWrapper<?>> businessObjects = new ArrayList<DetailsProvider.BusinessViewWrapper<?>>();

    // Once the map is filled, later refreshes skip the web service and only rebuild the rows from
    // the current sizeItemInList values.
    if (mapIndicatorTopic.isEmpty() == true)
    {
      final List<WorldBankIndicator> indicators;
      final List<WorldBankTopic> topics;
      try
      {
        indicators = WorldBankWs.getInstance().getIndicator(page);
        topics = WorldBankWs.getInstance().getTopics();
        // The topics are those the web service keeps in memory, which the "more" of a previous screen
        // may have grown: each starts again with one indicator shown.
        for (WorldBankTopic topic : topics)
        {
          topic.sizeItemInList = 1;
        }
        // The first topic starts with four indicators shown, unlike the single one for every other
        // topic.
        topics.get(0).sizeItemInList = 4;
        if (log.isInfoEnabled() == true)
        {
          log.info("Received the followinf number of info elements: " + indicators.size() + " topics: " + topics.size());
        }
      }
      catch (Values.CacheException exception)
      {
        // A cache failure is wrapped so that the framework treats the list as unavailable.
        throw new LifeCycle.BusinessObjectUnavailableException("Cannot access to the indicator data", exception);
      }

      for (WorldBankTopic topic : topics)
      {
        mapIndicatorTopic.put(topic, new ArrayList<WorldBankIndicator>());
      }
      mapIndicatorTopic.put(otherTopic, new ArrayList<WorldBankIndicator>());

      for (WorldBankIndicator indicator : indicators)
      {
        // An indicator tagged with several topics is listed under each of them; an untagged one
        // goes under the "other" topic.
        if (indicator.topics.size() > 0)
        {
          for (WorldBankTopic topic : indicator.topics)
          {
            mapIndicatorTopic.get(topic).add(indicator);
          }
        }
        else
        {
          mapIndicatorTopic.get(otherTopic).add(indicator);
        }
      }
    }

    // Flattens the map into rows, and topics with no indicators get no row. For example, a topic
    // with 3 indicators and sizeItemInList 4 gives a title and 3 indicator rows, with no "more"
    // row.
    for (Map.Entry<WorldBankTopic, List<WorldBankIndicator>> entry : mapIndicatorTopic.entrySet())
    {
      final List<WorldBankIndicator> indics = entry.getValue();
      if (indics.size() > 0)
      {
        final WorldBankTopic topic = entry.getKey();
        topic.indicatorsCount = indics.size();
        businessObjects.add(new TopicItem(topic));
        // Stops at whichever is smaller, the visible size or the number of indicators.
        for (int index = 0; index < topic.sizeItemInList && index < indics.size(); index++)
        {
          businessObjects.add(new IndicatorItem(indics.get(index)));
        }
        if (topic.sizeItemInList < indics.size())
        {
          businessObjects.add(new MoreItem(topic));
        }
      }
    }

    return businessObjects;
  }

  @Override
  public int getViewTypeCount()
  {
    // Matches the three values returned by getType: 0 for "more", 1 for an indicator and 2 for a
    // topic.
    return 3;
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    super.onFulfillDisplayObjects();

    final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    // Converts 48 dp to pixels, rounding to the nearest; at a density of 1.5 that is 72.5, which
    // truncates to 72.
    final int sizeDip = (int) (48 * displayMetrics.density + 0.5f);

    galleryCountry = (Gallery) header.findViewById(R.id.galleryCountry);
    galleryCountry.setSpacing((int) (20 * displayMetrics.density + 0.5f));
    galleryCountry.setAdapter(new BaseAdapter()
    {

      @Override
      public int getCount()
      {
        return listCountry.size();
      }

      @Override
      public Object getItem(int position)
      {
        return listCountry.get(position);
      }

      @Override
      public long getItemId(int position)
      {
        // The item id is derived from the country's hashCode, so it is stable for the same country
        // but not guaranteed unique.
        return listCountry.get(position).hashCode();
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
        final ImageView flagView;
        // Reuses a recycled flag view when the gallery offers one; otherwise it creates a square
        // view with the size computed above.
        if (convertView == null)
        {
          flagView = new ImageView(IndicatorsListActivity.this);
          flagView.setScaleType(ImageView.ScaleType.FIT_XY);
          flagView.setLayoutParams(new Gallery.LayoutParams(sizeDip, sizeDip));
        }
        else
        {
          flagView = (ImageView) convertView;
        }

        // Loads the country's flag into the view, showing the no_flag drawable both while loading
        // and when there is no image.
        AdvancedImageDownloader.getInstance().get(flagView, listCountry.get(position).urlFlag,
            new AdvancedImageDownloader.TemporaryAndNoImageSpecs(R.drawable.no_flag, R.drawable.no_flag), getHandler(), SmartiesApplication.IMAGE_INSTRUCTIONS);

        return flagView;
      }
    });

    galleryCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        // Shows the name of the centred country under the gallery.
        final TextView country = (TextView) header.findViewById(R.id.country);
        country.setText(listCountry.get(position).name);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent)
      {

      }
    });

    galleryCountry.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        // A short click only tells the user how to remove the country; it changes nothing.
        Toast.makeText(getApplicationContext(), getString(R.string.Indicators_toast_infoRemove) + listCountry.get(position).name + " !", Toast.LENGTH_SHORT).show();
      }
    });

    galleryCountry.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
    {

      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
      {
        final Vibrator myVib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // The pattern is no delay, then 500 ms of vibration; a repeat index of -1 plays it once.
        myVib.vibrate(new long[] { 0, 500, 0 }, -1);

        Toast.makeText(getApplicationContext(), getString(R.string.Indicators_toast_confirmRemove) + listCountry.get(position).name + " !", Toast.LENGTH_LONG).show();
        // Removes the country from the list that the gallery, the compare menu and the indicator
        // clicks all share.
        listCountry.remove(position);

        // Refresh the data if size > 0. In the other case quit the activity.
        if (listCountry.size() > 0)
        {
          ((BaseAdapter) galleryCountry.getAdapter()).notifyDataSetChanged();
        }
        else
        {
          // With no countries left there is nothing to compare, so the activity closes.
          finish();
        }
        return true;
      }
    });
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == GET_COUTRY_FOR_COMPARE && resultCode == RESULT_OK)
    {
      // The picker returns its selection under the same "COUNTRY" key that this activity sends.
      final ArrayList<WorldBankCountry> res = (ArrayList<WorldBankCountry>) data.getSerializableExtra("COUNTRY");

      // If the user selection is a country not yet added to compare, we add it to the list
      for (WorldBankCountry countryResult : res)
      {
        // Skips countries already present, as judged by WorldBankCountry equality, so a country
        // picked twice is listed once.
        if (listCountry.contains(countryResult) == false)
        {
          listCountry.add(countryResult);
        }
      }

      ((BaseAdapter) galleryCountry.getAdapter()).notifyDataSetChanged();
    }
  }

  @Override
  public List<StaticMenuCommand> getMenuCommands()
  {
    final List<StaticMenuCommand> commands = new ArrayList<StaticMenuCommand>();
    commands.add(new StaticMenuCommand(R.string.Indicators_menu_compareWith, '1', 'c', android.R.drawable.ic_menu_search, new Commands.StaticEnabledExecutable()
    {
      @Override
      public void run()
      {
        // Opens the country picker with the current list, expecting it back through
        // onActivityResult under GET_COUTRY_FOR_COMPARE.
        final Intent selectAnotherCountryIntent = new Intent(getApplicationContext(), CountriesListActivity.class);
        selectAnotherCountryIntent.putExtra("COUNTRY", listCountry);
        selectAnotherCountryIntent.setAction(Intent.ACTION_PICK);
        startActivityForResult(selectAnotherCountryIntent, GET_COUTRY_FOR_COMPARE);
      }
    }));
    return commands;
  }

  @Override
  public AppPublics.BroadcastListener getBroadcastListener()
  {
    return new AppPublics.LoadingBroadcastListener(this)
    {
      @Override
      protected void onLoading(boolean isLoading)
      {
        // Mirrors the loading state on both the title-bar spinner and the header's progress bar;
        // the header must already be inflated by then.
        IndicatorsListActivity.this.setProgressBarIndeterminateVisibility(isLoading);
        ((ProgressBar) header.findViewById(R.id.progress)).setVisibility(isLoading ? View.VISIBLE : View.GONE);
      }
    };
  }

  /**
   * Holds an indicator row's views, showing the indicator's name and its source.
   */
  private static class IndicatorAttribute
  {
    private final TextView title;

    private final TextView description;

    public IndicatorAttribute(View businessView)
    {
      title = (TextView) businessView.findViewById(R.id.title);
      description = (TextView) businessView.findViewById(R.id.description);
    }

    public void update(Handler handler, WorldBankIndicator businessObject)
    {
      title.setText(businessObject.name);
      description.setText(businessObject.source);
    }

  }

  /**
   * Indicator row, using view type 1; it is an inner class so that its click can read the shared
   * country list.
   */
  private final class IndicatorItem
      extends DetailsProvider.BusinessViewWrapper<WorldBankIndicator>
  {

    public IndicatorItem(WorldBankIndicator businessObject)
    {
      super(businessObject);
    }

    @Override
    public int getType(int position, WorldBankIndicator businessObject)
    {
      return 1;
    }

    @Override
    protected View createNewView(Activity activity, WorldBankIndicator businessObject)
    {
      return LayoutInflater.from(activity).inflate(R.layout.homo_indicator_item, null);
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View businessView, WorldBankIndicator businessObject)
    {
      return new IndicatorAttribute(businessView);
    }

    @Override
    protected void updateView(Activity activity, Object viewAttributes, View businessView, WorldBankIndicator businessObject, int position)
    {
      ((IndicatorAttribute) viewAttributes).update(getHandler(), businessObject);
    }

    @Override
    public boolean onObjectEvent(Activity activity, Object viewAttributes, View businessView, WorldBankIndicator businessObject, DetailsProvider.ObjectEvent event)
    {
      if (event == DetailsProvider.ObjectEvent.Clicked)
      {
        // Passes the countries as they stand at click time, including any compared or removed
        // since the screen opened.
        final Intent viewIndicatorIntent = new Intent(getApplicationContext(), ViewIndicatorActivity.class);
        viewIndicatorIntent.putExtra("COUNTRY", listCountry);
        viewIndicatorIntent.putExtra("INDICATOR", businessObject);
        activity.startActivity(viewIndicatorIntent);
      }
      return super.onObjectEvent(activity, viewAttributes, businessView, businessObject, event);
    }

  }

}
