package com.talvovel.smarties.module.map;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.SmartGroupActivity;
import com.talvovel.droid4me.framework.LifeCycle;
import com.talvovel.smarties.R;
import com.talvovel.smarties.service.LastFmWs;

import java.text.SimpleDateFormat;

/**
 * The main activity of the "Map" module.
 * <p>
 * This {@link android.app.Activity activity} is a main grouping window, which contains both the map, all the venues list, single
 * venue box.
 * </p>
 * 
 */
public final class VenuesGroupActivity
    extends SmartGroupActivity
    implements AppPublics.BroadcastListenerProvider
{

  /**
   * Package-visible action and extra keys; the sub-activities sending or reading these broadcasts
   * and extras must use the same strings.
   */
  static final String ACTION_PARAMETERS_CHANGED = "parametersChanged.ACTION";
  static final String REQUEST_PARAMETER = "requestParameter";
  static final String REQUEST_VENUES_COUNT = "requestVenuesCount";
  static final String REQUEST_VENUES_DISPLAYED_COUNT = "requestVenuesDisplayedCount";
  static final String REQUEST_PAGE_COUNT = "pageCount";
  static final String REQUEST_ADDRESS = "requestAdress";
  static final String ACTION_SELECT_VENUE = "selectVenue.ACTION";
  static final String REQUEST_SELECTED_VENUE = "requestSelectedVenue";
  static final String ACTION_SWITCH_TO_MAP = "switchToMap.ACTION";
  static final String PARAMETER_CALLER = "parameterCaller";

  /**
   * Computes the date and time format for the current locale.
   * 
   * @param contentResolver
   *          a {@link ContentResolver} that will be used to read the default date and time format
   * @return a non-null object
   */
  static SimpleDateFormat computeDateAndTimeFormat(ContentResolver contentResolver)
  {
    // System settings read by key name; either may be null, and both cases are handled below.
    String androidDeviceDateFormat = Settings.System.getString(contentResolver, "date_format");
    String is12or24 = Settings.System.getString(contentResolver, "time_12_24");
    // Any value other than "24", including null, selects the 12-hour format.
    boolean use24Format = is12or24 != null && is12or24.equals("24");

    // The device date format, or the default one of the locale, followed by a 24h or 12h time format
    SimpleDateFormat format = new SimpleDateFormat((androidDeviceDateFormat == null ?
        ((SimpleDateFormat) SimpleDateFormat.getDateInstance()).toPattern()
        : androidDeviceDateFormat)
        + " "
        + (use24Format ? "HH:mm" : "hh:mm a"));
    // For example "dd/MM/yyyy" with 24-hour time gives "dd/MM/yyyy HH:mm"; 12-hour time uses hours
    // 1 to 12 with an AM/PM marker.
    return format;
  }

  // The LastFm parameter object.
  private LastFmWs.Parameter parameter;

  // Indicates the pages count parameter of the LastFm request.
  private int pagesCount = 1;

  /**
   * Null until an ACTION_SELECT_VENUE broadcast arrives; forwarded to whichever sub-activity is
   * started next.
   */
  private LastFmWs.Venue selectedVenue = null;

  // The registered broadcast receiver of the service.
  private BroadcastReceiver receiver;

  // Indicates whether the activities have been already launched.
  private boolean activityAlreadyStarted;

  // The displayed TextView and ImageButtons.
  private TextView address;

  private TextView venues;

  private ImageButton switcher;

  private ProgressBar progress;

  @Override
  public void onStart()
  {
    super.onStart();

    // Registers each of the broadcasts this activity is listening to
    final IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(ACTION_PARAMETERS_CHANGED);
    intentFilter.addAction(VenuesMapActivity.ACTION_ADDRESS_CHANGED);
    intentFilter.addAction(ACTION_SWITCH_TO_MAP);
    intentFilter.addAction(ACTION_SELECT_VENUE);
    // A new receiver is registered on every onStart and unregistered in onStop, so broadcasts are
    // handled only while the activity is started.
    receiver = new BroadcastReceiver()
      {

        @Override
        public void onReceive(Context context, Intent intent)
        {
          if (intent.getAction().equals(VenuesGroupActivity.ACTION_PARAMETERS_CHANGED) == true)
          {
            // This intent contains information about the loading of a venue search via the LastFm web services
            parameter = (LastFmWs.Parameter) intent.getSerializableExtra(REQUEST_PARAMETER);
            // Defaults to 1, the same as the field's initial value.
            pagesCount = intent.getIntExtra(REQUEST_PAGE_COUNT, 1);
            venues.setText(R.string.VenuesGroup_searchingForVenues);
            // The switcher stays disabled from header creation until the first search parameters
            // arrive.
            switcher.setEnabled(true);

            final int venuesDisplayedCount = intent.getIntExtra(REQUEST_VENUES_DISPLAYED_COUNT, 0);
            final int venuesCount = intent.getIntExtra(REQUEST_VENUES_COUNT, 0);
            if (venuesCount == 0)
            {
              venues.setText(getResources().getString(R.string.VenuesGroup_noVenueAvailable));
            }
            else
            {
              // Wow!!! Some Venues are available!!!
              venues.setText(
                  getString(R.string.VenuesGroup_displayedVenues, Integer.valueOf(venuesDisplayedCount), Integer.valueOf(venuesCount)));
            }
          }
          else if (intent.getAction().equals(VenuesMapActivity.ACTION_ADDRESS_CHANGED) == true)
          {
            String address = intent.getStringExtra(REQUEST_ADDRESS);
            // An empty address shows a placeholder text instead.
            if (address.equals(""))
            {
              VenuesGroupActivity.this.address.setText(getResources().getString(R.string.VenuesGroup_noAddressAvailable));
            }
            else
            {
              VenuesGroupActivity.this.address.setText(address);
            }
          }
          else if (intent.getAction().equals(ACTION_SWITCH_TO_MAP) == true)
          {
            switchToActivity(VenuesMapActivity.class.getName());
          }
          else if (intent.getAction().equals(ACTION_SELECT_VENUE) == true)
          {
            selectedVenue = (LastFmWs.Venue) intent.getSerializableExtra(REQUEST_SELECTED_VENUE);
          }
        }
      };
    registerReceiver(receiver, intentFilter);
  }

  @Override
  public void onStop()
  {
    try
    {
      // The receiver is null if onStart never ran. The finally block keeps super.onStop running
      // even if unregistering throws.
      if (receiver != null)
      {
        unregisterReceiver(receiver);
      }
    }
    finally
    {
      super.onStop();
    }
  }

  @Override
  public AppPublics.BroadcastListener getBroadcastListener()
  {
    return new AppPublics.LoadingBroadcastListener(this, false)
      {

        @Override
        protected void onLoading(boolean isLoading)
        {
          // We have to make the loading progress bar appear or disappear
          progress.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
        }
      };
  }

  @Override
  protected View getHeaderLayout()
  {
    // Inflates the header of the activity
    final RelativeLayout topBar = (RelativeLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
        R.layout.venues_group_header, null);
    this.address = (TextView) topBar.findViewById(R.id.address);
    // Shown until the first address broadcast arrives.
    this.address.setText(R.string.VenuesGroup_determingLocation);
    this.venues = (TextView) topBar.findViewById(R.id.venues);
    this.switcher = (ImageButton) topBar.findViewById(R.id.switcher);
    this.switcher.setEnabled(false);
    this.progress = (ProgressBar) topBar.findViewById(R.id.progress);
    return topBar;
  }

  @Override
  protected Intent getSubIntent(String activityId)
  {
    final Intent subIntent;
    if (activityId.equals(VenuesMapActivity.class.getName()) == true)
    {
      // Both sub-activities get the same search parameters, page count and selected venue, so
      // switching views keeps the current search and selection.
      subIntent = new Intent(this, VenuesMapActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra(REQUEST_PARAMETER, parameter).putExtra(REQUEST_SELECTED_VENUE, selectedVenue)
          .putExtra(REQUEST_PAGE_COUNT, pagesCount);
    }
    else
    {
      subIntent = new Intent(this, VenuesListActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra(REQUEST_PARAMETER, parameter).putExtra(REQUEST_PAGE_COUNT, pagesCount)
          .putExtra(REQUEST_SELECTED_VENUE, selectedVenue);
    }
    return subIntent;
  }

  @Override
  protected void onActivityStarted(final String activityId)
  {
    // The first sub-activity is shown directly; only later switches are animated.
    if (this.activityAlreadyStarted == false)
    {
      switchWindow();
      activityAlreadyStarted = true;
    }
    else
    {
      // Rotate the whole frame layout.
      final float centerX = getFrameLayout().getWidth() / 2.0f;
      final float centerY = getFrameLayout().getHeight() / 2.0f;

      // create the first half of the animation
      final int endAngle = activityId.equals(VenuesMapActivity.class.getName()) == true ? -90 : 90;
      final Rotate3dAnimation rotation = new Rotate3dAnimation(0, endAngle, centerX, centerY, 310.0f, false);
      rotation.setDuration(500);
      // Keeps the frame at the end angle so it does not snap back before the second half starts.
      rotation.setFillAfter(true);
      rotation.setInterpolator(new AccelerateInterpolator());
      rotation.setAnimationListener(new Animation.AnimationListener()
        {
          public void onAnimationStart(Animation animation)
          {
            // disables the buttons before displaying the other window
            switcher.setEnabled(false);
          }

          public void onAnimationRepeat(Animation animation)
          {
          }

          public void onAnimationEnd(Animation animation)
          {
            // The window switch and second animation are posted, so they run after this animation
            // callback has returned.
            getFrameLayout().post(new Runnable()
              {
                public void run()
                {
                  // we switch the activity and launch the second half of the animation
                  switchWindow();

                  // switch Position of the windows

                  final int finalAngle = activityId.equals(VenuesMapActivity.class.getName()) == true ? -180 : 180;

                  final Rotate3dAnimation rotation = new Rotate3dAnimation(endAngle, finalAngle, centerX, centerY, 310.0f, true);
                  rotation.setDuration(500);
                  rotation.setFillAfter(true);
                  rotation.setInterpolator(new DecelerateInterpolator());
                  rotation.setAnimationListener(new Animation.AnimationListener()
                  {
                    public void onAnimationStart(Animation animation)
                    {
                    }

                    public void onAnimationRepeat(Animation animation)
                    {
                    }

                    public void onAnimationEnd(Animation animation)
                    {
                      switcher.setEnabled(true);
                    }
                  });
                  // We retrieve the outer FrameLayout in order to start the rotation animation
                  getFrameLayout().startAnimation(rotation);
                }
              });
          }
        });
      // We retrieve the outer FrameLayout in order to start the rotation animation
      getFrameLayout().startAnimation(rotation);

    }
  }

  @Override
  public void onRetrieveDisplayObjects()
  {
    // The parent setup runs before the sub-activities are registered and the map is shown.
    super.onRetrieveDisplayObjects();
    // Registers the children activities
    addSubActivity(VenuesMapActivity.class.getName());
    addSubActivity(VenuesListActivity.class.getName());
    // At the beginning, the map events list will be display
    switchToActivity(VenuesMapActivity.class.getName());
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    // Nothing to do here
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    switcher.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          if (switcher.isEnabled() == true)
          {
            if (getCurrentActivityId().equals(VenuesMapActivity.class.getName()) == true)
            {
              switchToActivity(VenuesListActivity.class.getName());
            }
            else
            {
              switchToActivity(VenuesMapActivity.class.getName());
            }
          }
        }
      });
  }

}
