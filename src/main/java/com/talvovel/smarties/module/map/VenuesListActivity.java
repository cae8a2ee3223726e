/*
 * Shows a paged list of venues fetched through LastFmWs, appending a "more" row while the service
 * reports further pages, and keeps it in step with other screens through broadcasts. The request
 * parameter, page count and a venue to highlight are read from the launching intent on the first
 * retrieval, then replaced by "parametersChanged.ACTION" broadcasts or, for the highlighted venue
 * only, by new intents. retrieveBusinessObjectsList fetches and wraps the venues, and
 * onSynchronizeDisplayObjects later scrolls to a pending selection. Loading more raises the page
 * count, refetches, then broadcasts the new state tagged with this class name so its own listener
 * skips it.
 */
package com.talvovel.smarties.module.map;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.WrappedSmartListActivity;
import com.talvovel.droid4me.cache.Values.CacheException;
import com.talvovel.droid4me.ext.download.AdvancedImageDownloader;
import com.talvovel.droid4me.ext.download.AdvancedImageDownloader.TemporaryAndNoImageSpecs;
import com.talvovel.droid4me.framework.Commands;
import com.talvovel.droid4me.framework.DetailsProvider.BusinessViewWrapper;
import com.talvovel.droid4me.framework.DetailsProvider.ObjectEvent;
import com.talvovel.droid4me.framework.Events;
import com.talvovel.droid4me.framework.LifeCycle.BusinessObjectUnavailableException;
import com.talvovel.droid4me.framework.LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy;
import com.talvovel.droid4me.menu.MenuCommand;
import com.talvovel.droid4me.menu.StaticMenuCommand;
import com.talvovel.smarties.R;
import com.talvovel.smarties.SmartiesApplication;
import com.talvovel.smarties.service.LastFmWs;
import com.talvovel.smarties.service.LastFmWs.Parameter;
import com.talvovel.smarties.service.LastFmWs.Venue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The class which displays all the venues.
 * 
 * @see LastFmWs#getVenues(LastFmWs.Parameter, int)
 */
public final class VenuesListActivity
    extends WrappedSmartListActivity
    implements BusinessObjectsRetrievalAsynchronousPolicy, AppPublics.SendLoadingIntent,
    AppPublics.BroadcastListenerProvider
{

  /**
   * The date format used when displaying a date.
   * 
   * @see VenuesGroupActivity#computeDateAndTimeFormat(ContentResolver)
   */
  private static SimpleDateFormat DATE_FORMAT;

  /**
   * Holds a cached selected venue.
   * 
   * <p>
   * It will be selected in the list as soon as the screen has been rendered.
   * </p>
   */
  private LastFmWs.Venue selectedVenue = null;

  /**
   * One-shot flag set whenever a non-null venue to select arrives; onSynchronizeDisplayObjects
   * clears it, so the list scrolls once per arrival rather than on every redisplay.
   */
  private boolean setSelectedVenue;

  /**
   * Null until the first retrieval; it also marks that the launching intent's extras were read, so
   * later refreshes keep state that broadcasts have since replaced.
   */
  private Intent actualIntent;

  /**
   * Request parameter passed to getVenues; replaced by incoming broadcasts and sent back out by
   * notifyParametersChanged.
   */
  private LastFmWs.Parameter parameter;

  /**
   * Number of pages requested, read with a default of 1 and raised by moreVenues; the "more" row
   * and menu command exist only while it is below the page total in venuesInfos.
   */
  private int pagesCount;

  /**
   * Last fetched result; null until the first retrieval succeeds, which the "more" command's
   * isEnabled checks before reading it.
   */
  private LastFmWs.VenuesInfo venuesInfos;

  @Override
  public AppPublics.BroadcastListener getBroadcastListener()
  {
    return new AppPublics.LoadingBroadcastListener(this)
    {

      @Override
      public IntentFilter getIntentFilter()
      {
        final IntentFilter intentFilter = super.getIntentFilter();
        // Adds the parameter change action on top of the base filter, so both kinds of broadcast
        // reach onReceive.
        intentFilter.addAction("parametersChanged.ACTION");
        return intentFilter;
      }

      @Override
      protected void onLoading(boolean isLoading)
      {
        // The title bar spinner follows the loading state.
        setProgressBarIndeterminateVisibility(isLoading);
      }

      @Override
      public void onReceive(Intent intent)
      {
        if (intent.getAction().equals("parametersChanged.ACTION"))
        {
          // We ignore the parameters changes sent by this very activity
          if (intent.hasExtra("parameterCaller") == false || intent.getStringExtra("parameterCaller").equals(VenuesListActivity.class.getName()) == false)
          {
            // The whole request state is replaced from the broadcast, with pageCount falling back
            // to 1; a missing venue leaves selectedVenue null, so no scroll happens.
            parameter = (Parameter) intent.getSerializableExtra("requestParameter");
            pagesCount = intent.getIntExtra("pageCount", 1);
            selectedVenue = (Venue) intent.getSerializableExtra("requestSelectedVenue");
            if (selectedVenue != null)
            {
              setSelectedVenue = true;
            }
            // Refetches with the new parameter and redisplays the list.
            refreshBusinessObjectsAndDisplayAndNotifyBusinessObjectsChanged(true);
          }
        }
        else
        {
          // Any other action is left to the base listener.
          super.onReceive(intent);
        }
      }

    };
  }

  @Override
  public int getViewTypeCount()
  {
    // Two row kinds: 0 for the "more" TextItem and 1 for VenueItem; every getType value must stay
    // below this count.
    return 2;
  }

  @Override
  public void onRetrieveDisplayObjects()
  {
    super.onRetrieveDisplayObjects();
    // Stored in a static field, so each row and each share command formats dates with the format
    // computed here; it must be set before any venue row renders.
    VenuesListActivity.DATE_FORMAT = VenuesGroupActivity.computeDateAndTimeFormat(getContentResolver());

    getSmartListView().getListView().setScrollingCacheEnabled(false);
    getSmartListView().getListView().setBackgroundResource(R.drawable.lastfm_background);
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);

    // The venue to select may come with the new intent
    if (intent != null)
    {
      // Unlike the broadcast path, a new intent only changes the venue to select and does not
      // refetch here.
      selectedVenue = (LastFmWs.Venue) intent.getSerializableExtra("requestSelectedVenue");
      if (selectedVenue != null)
      {
        setSelectedVenue = true;
      }
    }
  }

  @Override
  public List<? extends BusinessViewWrapper<?>> retrieveBusinessObjectsList()
      throws BusinessObjectUnavailableException
  {
    final List<BusinessViewWrapper<?>> businessViewWrappers = new ArrayList<BusinessViewWrapper<?>>();

    try
    {
      if (actualIntent == null)
      {
        // The intent extras are only read once, later changes come through broadcasts
        actualIntent = getIntent();
        // Same extras and default as the broadcast receiver, so both paths set state identically.
        parameter = (Parameter) actualIntent.getSerializableExtra("requestParameter");
        pagesCount = actualIntent.getIntExtra("pageCount", 1);
        selectedVenue = (LastFmWs.Venue) actualIntent.getSerializableExtra("requestSelectedVenue");
        if (selectedVenue != null)
        {
          setSelectedVenue = true;
        }
      }
      // A CacheException from the service is rethrown as BusinessObjectUnavailableException, so
      // the framework treats the list as unavailable instead of showing partial rows.
      venuesInfos = LastFmWs.getInstance().getVenues(parameter, pagesCount);
    }
    catch (CacheException exception)
    {
      throw new BusinessObjectUnavailableException(exception);
    }

    for (LastFmWs.Venue venue : venuesInfos.venues)
    {
      businessViewWrappers.add(new VenueItem(venue));
    }
    // For example, with pagesCount 2 and a reported total of 3 pages the "more" row is appended
    // last; at pagesCount 3 it is not, and the venue rows keep their indices.
    if (pagesCount < venuesInfos.pagesCount)
    {
      businessViewWrappers.add(new TextItem(getResources().getString(R.string.more)));
    }

    return businessViewWrappers;
  }

  /**
   * Notifies the other parts that the parameter has changed.
   */
  private void notifyParametersChanged()
  {
    // Carries the current parameter, page count, eventsCount and displayed venue count;
    // parameterCaller holds this class name so this activity's own listener ignores the broadcast.
    sendBroadcast(new Intent("parametersChanged.ACTION").putExtra("requestParameter", parameter).putExtra("pageCount", pagesCount).putExtra("requestVenuesCount", venuesInfos.eventsCount).putExtra("requestVenuesDisplayedCount",
        venuesInfos.venues.size()).putExtra("parameterCaller", getClass().getName()));
  }

  @Override
  public void onSynchronizeDisplayObjects()
  {
    super.onSynchronizeDisplayObjects();

    // Now, we select the position of the selected venue
    if (selectedVenue != null && setSelectedVenue == true)
    {
      // Venue rows come before the "more" row, so an index in venuesInfos.venues equals the list
      // position; matching by url lets a venue received as an intent extra match the freshly
      // fetched entry.
      int i = 0;
      for (LastFmWs.Venue venue : venuesInfos.venues)
      {
        if (venue.url.equals(selectedVenue.url))
        {
          getSmartListView().getListView().setSelection(i);
          break;
        }
        i++;
      }
      // Cleared even when no venue matched, so an absent venue is not searched for again on later
      // redisplays.
      setSelectedVenue = false;
    }
  }

  @Override
  public List<StaticMenuCommand> getMenuCommands()
  {
    final List<StaticMenuCommand> commands = new ArrayList<StaticMenuCommand>();

    // Enabled only after a first retrieval and while pages remain, the same condition that adds
    // the "more" row.
    commands.add(new StaticMenuCommand(R.string.more, '1', 'm', R.drawable.ic_menu_add, new Commands.StaticExecutable()
    {

      @Override
      public void run()
      {
        moreVenues();
      }

      @Override
      public boolean isEnabled()
      {
        return parameter != null && pagesCount > 0 && venuesInfos != null && venuesInfos.pagesCount > pagesCount;
      }
    }));
    return commands;
  }

  /**
   * Retrieves more venues and refreshes the data.
   */
  private void moreVenues()
  {
    // Raised before the refresh so retrieveBusinessObjectsList asks for one page more, for example
    // 1 becomes 2.
    this.pagesCount++;
    refreshBusinessObjectsAndDisplay(true, new Events.OnCompletion()
    {
      @Override
      public void done()
      {
        // Runs only after the refresh completes, so the broadcast carries the counts of the newly
        // fetched venuesInfos.
        notifyParametersChanged();
        notifyBusinessObjectsChanged(true);
      }
    });
  }

  /**
   * An item that displays a text.
   * 
   * <p>
   * Its behavior can be changed through the {@link #onObjectEvent(Activity, Object, View, String, ObjectEvent)} method.
   * </p>
   */
  private final class TextItem
      extends BusinessViewWrapper<String>
  {

    public TextItem(String businessObject)
    {
      super(businessObject);
    }

    @Override
    public int getType(int position, String businessObject)
    {
      // Must match the "more" row kind counted in getViewTypeCount.
      return 0;
    }

    @Override
    protected View createNewView(Activity activity, String businessObject)
    {
      // The inflated layout must contain a TextView with id text, which updateView fills.
      return LayoutInflater.from(activity).inflate(R.layout.photo_gallery_list_more, null);
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, String businessObject)
    {
      // nothing to do
      return view;
    }

    @Override
    protected void updateView(Activity activity, Object viewAttribute, View view, String businessObject, int position)
    {
      final TextView text = (TextView) view.findViewById(R.id.text);
      // businessObject holds the label given at construction, here the "more" string.
      text.setText(businessObject);
    }

    @Override
    public boolean onObjectEvent(Activity activity, Object viewAttributes, View view, String businessObject, ObjectEvent event)
    {
      if (event == ObjectEvent.Clicked)
      {
        // Clicking the "more" row loads the next page just as the menu command does; the base
        // handler still runs afterwards.
        moreVenues();
      }
      return super.onObjectEvent(activity, viewAttributes, view, businessObject, event);
    }

  }

  /**
   * Holds a row's child views, looked up once when the row is inflated; extractNewViewAttributes
   * creates it and updateView receives it back for each later update.
   */
  private final class VenueAttribute
  {

    private final ImageView image;

    private final TextView title;

    private final TextView when;

    private final TextView where;

    public VenueAttribute(View view)
    {
      image = (ImageView) view.findViewById(R.id.image);
      title = (TextView) view.findViewById(R.id.title);
      when = (TextView) view.findViewById(R.id.when);
      where = (TextView) view.findViewById(R.id.where);
    }

    /**
     * Updates the views.
     */
    public void update(Handler handler, Venue venue)
    {
      // The large image is requested for the image view, with the lastfm logo given for both the
      // temporary and the no-image cases.
      AdvancedImageDownloader.getInstance().get(image, venue.largeImageUrl, new TemporaryAndNoImageSpecs(R.drawable.lastfm_logo, R.drawable.lastfm_logo), getHandler(), SmartiesApplication.IMAGE_INSTRUCTIONS);
      title.setText(venue.title);
      // Relies on DATE_FORMAT having been set by onRetrieveDisplayObjects.
      when.setText(VenuesListActivity.DATE_FORMAT.format(venue.date));
      where.setText(venue.getAddress());
    }
  }

  /**
   * The venue item which is displayed in the list.
   */
  private final class VenueItem
      extends BusinessViewWrapper<Venue>
  {

    /**
     * @param businessObject
     *          the businessObject that is associated to the wrapper
     */
    public VenueItem(Venue businessObject)
    {
      super(businessObject);
    }

    @Override
    public String getName(Venue businessObject)
    {
      // The venue title is the name given for this row.
      return businessObject.title;
    }

    @Override
    public int getType(int position, Venue businessObject)
    {
      // Must match the venue row kind counted in getViewTypeCount.
      return 1;
    }

    @Override
    protected View createNewView(Activity activity, Venue businessObject)
    {
      return LayoutInflater.from(activity).inflate(R.layout.venues_list_item, null);
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, Venue businessObject)
    {
      // The holder returned here is what updateView later casts back to VenueAttribute.
      return new VenueAttribute(view);
    }

    @Override
    protected void updateView(Activity activity, Object viewAttribute, View view, Venue businessObject, int position)
    {
      ((VenueAttribute) viewAttribute).update(getHandler(), businessObject);
    }

    @Override
    public boolean onObjectEvent(Activity activity, Object viewAttributes, final View view, final Venue businessObject, ObjectEvent event)
    {
      if (event == ObjectEvent.Clicked)
      {
        // The clicked venue is broadcast to other screens, then the row's context menu opens with
        // the commands from getMenuCommands; selectedVenue is updated but the flag is not set, so
        // no scroll follows.
        sendBroadcast(new Intent("selectVenue.ACTION").putExtra("requestSelectedVenue", businessObject));

        activity.openContextMenu(view);
        selectedVenue = businessObject;
      }
      return super.onObjectEvent(activity, viewAttributes, view, businessObject, event);
    }

    @Override
    public List<MenuCommand<Venue>> getMenuCommands(final Activity activity, Venue businessObject)
    {
      final List<MenuCommand<Venue>> commands = new ArrayList<MenuCommand<Venue>>();

      // Each send command uses a plain text ACTION_SEND intent, so the user picks the app; this
      // one puts title, address and date in the subject and the url in the body.
      commands.add(new MenuCommand<Venue>(R.string.VenuesGroup_menu_sendByEmail, '1', 'e', android.R.drawable.ic_menu_send, new Commands.EnabledExecutable<Venue>()
      {
        @Override
        public void run(Venue businessObject)
        {
          activity.startActivity(new Intent(android.content.Intent.ACTION_SEND).setType("text/plain").putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(R.string.VenuesGroup_sendByEmailSubject, businessObject.title, businessObject.getAddress(), VenuesListActivity.DATE_FORMAT.format(businessObject.date))).putExtra(android.content.Intent.EXTRA_TEXT, activity.getString(
              R.string.VenuesGroup_sendByEmailBody, businessObject.url)));
        }
      }));

      // The whole message, including the url, goes into EXTRA_TEXT, since no subject is set.
      commands.add(new MenuCommand<Venue>(R.string.VenuesGroup_menu_sendBySms, '2', 's', android.R.drawable.ic_menu_send, new Commands.EnabledExecutable<Venue>()
      {
        @Override
        public void run(Venue businessObject)
        {
          activity.startActivity(new Intent(android.content.Intent.ACTION_SEND).setType("text/plain").putExtra(android.content.Intent.EXTRA_TEXT, activity.getString(R.string.VenuesGroup_sendBySmsBody, businessObject.title, businessObject.getAddress(), VenuesListActivity.DATE_FORMAT.format(businessObject.date), businessObject.url)));
        }
      }));

      commands.add(new MenuCommand<Venue>(R.string.VenuesGroup_menu_share, '3', 'a', android.R.drawable.ic_menu_share, new Commands.EnabledExecutable<Venue>()
      {
        @Override
        public void run(Venue businessObject)
        {
          activity.startActivity(new Intent(android.content.Intent.ACTION_SEND).setType("text/plain").putExtra(android.content.Intent.EXTRA_TEXT, activity.getString(R.string.VenuesGroup_shareBody, businessObject.title, businessObject.getAddress(), VenuesListActivity.DATE_FORMAT.format(businessObject.date), businessObject.url)));
        }
      }));

      commands.add(new MenuCommand<Venue>(R.string.VenuesGroup_menu_goToWebSite, '4', 'w', android.R.drawable.ic_menu_recent_history, new Commands.EnabledExecutable<Venue>()
      {
        @Override
        public void run(Venue businessObject)
        {
          // Opens the venue url in whatever app handles ACTION_VIEW for it.
          activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(businessObject.url)));
        }
      }));

      commands.add(new MenuCommand<Venue>(R.string.VenuesGroup_menu_seeOnMap, '5', 'm', android.R.drawable.ic_menu_mapmode, new Commands.EnabledExecutable<Venue>()
      {
        @Override
        public void run(Venue businessObject)
        {
          // The broadcast carries no venue extra; only the switch action is sent.
          activity.sendBroadcast(new Intent("switchToMap.ACTION"));
        }
      }));
      return commands;
    }

  }
}
