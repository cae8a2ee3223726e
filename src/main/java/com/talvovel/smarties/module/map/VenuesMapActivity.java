/*
 * Shows music venues as pins on a Google map, searched either around the device position or around
 * the current map center, with a bubble for the selected venue. Location updates arrive through
 * the LocationListener callbacks and wake the venue retrieval, which waits on a shared lock. The
 * retrieval fills venuesInfo, and the display step turns it into overlay items, a reverse-geocoded
 * address broadcast and the state of the "more" button. Other screens stay in step through
 * "parametersChanged.ACTION" and "selectVenue.ACTION" broadcasts, and this activity ignores the
 * parameter broadcasts it sent itself. The isCurrentLocation flag picks which search parameter
 * each step reads, and it moves to map-center mode once the user asks for a refresh.
 */
package com.talvovel.smarties.module.map;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.SmartMapActivity;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.ext.download.AdvancedImageDownloader;
import com.talvovel.droid4me.framework.Commands;
import com.talvovel.droid4me.framework.Events;
import com.talvovel.droid4me.framework.LifeCycle;
import com.talvovel.droid4me.menu.StaticMenuCommand;
import com.talvovel.smarties.R;
import com.talvovel.smarties.SmartiesApplication;
import com.talvovel.smarties.service.LastFmWs;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Displays as an overlay the venues around the current location of the device, or around the map center. It relies on
 * Google Maps.
 */
public final class VenuesMapActivity
    extends SmartMapActivity
    implements LifeCycle.ForServices, LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy, AppPublics.SendLoadingIntent, AppPublics.BroadcastListenerProvider, LocationListener
{

  /**
   * Action of the broadcast sent after each display refresh, carrying the reverse-geocoded address
   * under the "requestAdress" extra; the address is empty when geocoding failed or found nothing.
   */
  public final static String ACTION_ADDRESS_CHANGED = "com.talvovel.smarties.map.ADDRESS_CHANGED_ACTION";

  /**
   * Identifier passed to showDialog when no position came in time; onCreateDialog builds the alert
   * for it.
   */
  private static final int NO_LOCATION_DIALOG_ID = 0;

  /**
   * The search parameter of the active mode, sent to other screens by notifiyParametersChanged.
   */
  private LastFmWs.Parameter parameter;

  /**
   * Compared by reference in drawBubble, so that drawing the same venue object again clears the
   * selection.
   */
  private LastFmWs.Venue selectedVenue;

  /**
   * Written by onLocationChanged and read by the retrieval step while it waits on
   * locationSyncObject.
   */
  private Location currentLocation;

  /**
   * Static, and filled in onRetrieveDisplayObjects; drawBubble formats venue dates with it.
   */
  private static SimpleDateFormat DATE_FORMAT;

  /**
   * The sync object used to wait until the position is found.
   */
  private final Object locationSyncObject = new Object();

  /**
   * Indicates whether the venues are searched around the current location, rather than around the map center.
   */
  private boolean isCurrentLocation = true;

  /**
   * Search around the device position, built in onRetrieveBusinessObjects or taken from a received
   * broadcast.
   */
  private LastFmWs.Parameter currentPositionParameter;

  /**
   * Search around the map center, built by refreshVenues or taken from a received broadcast.
   */
  private LastFmWs.Parameter mapCenterParameter;

  /**
   * Result of the last retrieval; it holds the venues, the page count and the total events count.
   */
  private LastFmWs.VenuesInfo venuesInfo;

  /**
   * Created once in onSynchronizeDisplayObjects and refilled on each later call.
   */
  private CustomItemizedOverlay venuesItemizedOverlay;

  /**
   * Replaced with a new instance on each display synchronization, after the old one is removed
   * from the map.
   */
  private MyLocationOverlay locationOverlay;

  private LocationManager locationManager;

  private ImageButton refresh;

  private ImageButton more;

  /**
   * Radius of the search around the device position; in onFulfillDisplayObjects it becomes 10 ×
   * 1000 = 10000 m to pick the initial zoom.
   */
  private final double venuesDistanceInKilometers = 10d;

  /**
   * One-based page of venues to request; moreVenues increases it and refreshVenues resets it to 1.
   */
  private int currentVenuePageCount = 1;

  /**
   * The height of the pin drawable, used to place the bubble above it.
   */
  private int pinHeight;

  // *************************************************************************************************
  // CONSTRUCTION
  // *************************************************************************************************

  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Only the no-location dialog is built here; other ids go to the superclass.
    Dialog dialog = null;
    switch (id)
    {
    case NO_LOCATION_DIALOG_ID:
      // The neutral button has a null listener, so pressing it only dismisses the dialog.
      dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.problem)
          .setMessage(getResources().getString(R.string.VenuesMap_noLocation)).setNeutralButton(android.R.string.ok, null).create();
      break;
    default:
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }

  // *************************************************************************************************
  // SmartMapActivity IMPLEMENTATION
  // *************************************************************************************************

  @Override
  protected String getGoogleMapsApiKey()
  {
    return "YOUR_GOOGLE_MAPS_API_KEY";
  }

  // *************************************************************************************************
  // ForServices IMPLEMENTATION
  // *************************************************************************************************

  public void prepareServices()
      throws LifeCycle.ServiceException
  {
    // Location updates are requested here, and the listener is removed in disposeServices.
    locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    // Defines a criteria for localisation
    final Criteria criteria = new Criteria();
    // Gets the provider that can perform this location
    final String provider = locationManager.getBestProvider(criteria, true);
    // getBestProvider with an empty Criteria and true returns an enabled provider or null; with
    // null no updates are ever delivered, so the retrieval waits the full 10 seconds and then
    // shows the no-location dialog.
    if (provider != null)
    {
      // Updates are delivered at most every 5000 ms and after a move of at least 500 m.
      locationManager.requestLocationUpdates(provider, 5000, 500f, this);
    }
    if (log.isInfoEnabled())
    {
      log.info("Using the location provider '" + provider + "'");
    }
  }

  public void disposeServices()
      throws LifeCycle.ServiceException
  {
    // Guards against prepareServices never having run.
    if (locationManager != null)
    {
      locationManager.removeUpdates(this);
    }
  }

  // *************************************************************************************************
  // BroadcastListenerProvider IMPLEMENTATION
  // *************************************************************************************************

  public AppPublics.BroadcastListener getBroadcastListener()
  {
    // Extends the loading listener so that it also handles parameter changes from other screens,
    // and shows the loading state as the title bar progress indicator.
    return new AppPublics.LoadingBroadcastListener(this)
    {

      @Override
      public IntentFilter getIntentFilter()
      {
        final IntentFilter intentFilter = super.getIntentFilter();
        // Adds the parameter-change action to the filter of the loading listener, which keeps its
        // own actions.
        intentFilter.addAction("parametersChanged.ACTION");
        return intentFilter;
      }

      @Override
      public void onReceive(Intent intent)
      {
        if (intent.getAction().equals("parametersChanged.ACTION") == true)
        {
          // notifiyParametersChanged tags its broadcasts with getClass().getName(), which equals
          // this class name, so this activity's own broadcasts are dropped here and cannot start a
          // refresh loop.
          if (intent.hasExtra("parameterCaller") == true && intent.getStringExtra("parameterCaller").equals(
              VenuesMapActivity.class.getName()) == true)
          {
            return;
          }
          if (isCurrentLocation == true)
          {
            // The received parameter goes into the slot of the current mode, so a later retrieval
            // in that mode uses it.
            currentPositionParameter = (LastFmWs.Parameter) intent.getSerializableExtra("requestParameter");
            currentVenuePageCount = intent.getIntExtra("pageCount", 1);
            parameter = currentPositionParameter;
          }
          else if (isCurrentLocation == false)
          {
            mapCenterParameter = (LastFmWs.Parameter) intent.getSerializableExtra("requestParameter");
            currentVenuePageCount = intent.getIntExtra("pageCount", 1);
            parameter = mapCenterParameter;
          }
          // VenueSelected
          final LastFmWs.Venue venue = (LastFmWs.Venue) intent.getSerializableExtra("requestSelectedVenue");
          // A venue selected on another screen is drawn before the refresh starts.
          if (venue != null)
          {
            drawBubble(venue);
          }

          // Triggers onRetrieveBusinessObjects again with the parameter and page count just
          // received.
          refreshBusinessObjectsAndDisplay(true);
        }
        else
        {
          super.onReceive(intent);
        }
      }

      @Override
      protected void onLoading(boolean isLoading)
      {
        setProgressBarIndeterminateVisibility(isLoading);
      }
    };
  }

  // *************************************************************************************************
  // LifeCycle IMPLEMENTATION
  // *************************************************************************************************

  @Override
  public void onRetrieveDisplayObjects()
  {
    super.onRetrieveDisplayObjects();
    // The date format is computed from the content resolver settings and kept in the static
    // DATE_FORMAT for drawBubble.
    DATE_FORMAT = VenuesGroupActivity.computeDateAndTimeFormat(getContentResolver());

  }

  public void onRetrieveBusinessObjects()
  throws LifeCycle.BusinessObjectUnavailableException
  {
    // A null device id, or one equal to the fixed string compared below, is treated as an
    // emulator, which has no real position.
    final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    final String deviceId = telephonyManager.getDeviceId();
    final boolean isEmulator = deviceId == null || deviceId.equals("000000000000000");

    // On a device in current-location mode, the method blocks until onLocationChanged notifies the
    // lock or 10 seconds pass. It only waits when no location is known yet.
    if (isEmulator == false && isCurrentLocation == true)
    {
      // We wait for the current location given by the location manager
      synchronized (locationSyncObject)
      {
        if (currentLocation == null)
        {
          // wait releases the lock while waiting, so onLocationChanged can enter its synchronized
          // block and call notify.
          try
          {
            // We wait for a while in order to give an opportunity to retrieve the location
            locationSyncObject.wait(10000);
          }
          catch (InterruptedException exception)
          {
            throw new LifeCycle.BusinessObjectUnavailableException("A problem occurred while determining the current location", exception);
          }
        }
      }
      // Still no position: the dialog is shown through runOnUiThread because showDialog must run
      // on the UI thread, and it is skipped when the activity is finishing. No venues are fetched
      // in this case.
      if (currentLocation == null)
      {
        runOnUiThread(new Runnable()
        {

          public void run()
          {
            if (isFinishing() == false)
            {
              showDialog(NO_LOCATION_DIALOG_ID);
            }
          }

        });
      }
    }
    else if (isEmulator == true && isCurrentLocation == true)
    {
      // We fake: paris default location
      currentLocation = new Location("manual creation setup on paris");
      // Fixed coordinates in degrees, so that the request below has a position on an emulator.
      currentLocation.setLatitude(48.86);
      currentLocation.setLongitude(2.34);
    }

    try
    {
      // Current-location mode rebuilds its parameter from the latest position on every retrieval
      // and asks for the current page.
      if (isCurrentLocation == true && currentLocation != null)
      {
        // We get the venues around the current location
        currentPositionParameter = new LastFmWs.Parameter(currentLocation.getLatitude(), currentLocation.getLongitude(), venuesDistanceInKilometers);
        parameter = currentPositionParameter;
        venuesInfo = LastFmWs.getInstance().getVenues(currentPositionParameter, currentVenuePageCount);
      }
      else if (isCurrentLocation == false)
      {
        // Map-center mode reuses mapCenterParameter as built by refreshVenues or received in a
        // broadcast.
        venuesInfo = LastFmWs.getInstance().getVenues(mapCenterParameter, currentVenuePageCount);
        parameter = mapCenterParameter;
      }

    }
    catch (Values.CacheException exception)
    {
      // Cache failures from the web service are rethrown as the exception type of the life cycle.
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }
  }

  public void onFulfillDisplayObjects()
  {
    // notifiyParametersChanged reads venuesInfo, so it is only called after a result has been
    // retrieved.
    if (venuesInfo != null)
    {
      // If the entry parameters change we notify other activities
      notifiyParametersChanged();
    }
    // The refresh and more buttons are inflated and placed on the right side of the map, with a
    // vertical offset of half the map height.
    final View buttons = LayoutInflater.from(getApplicationContext()).inflate(R.layout.venues_map_buttons, null);
    refresh = (ImageButton) buttons.findViewById(R.id.refresh);
    refresh.setOnClickListener(new View.OnClickListener()
    {

      public void onClick(View view)
      {
        refreshVenues();
      }
    });
    more = (ImageButton) buttons.findViewById(R.id.more);
    more.setOnClickListener(new View.OnClickListener()
    {

      public void onClick(View view)
      {
        moreVenues();
      }
    });
    // The layout parameters use screen mode, with x = 0 and y = half the height, and the gravity
    // is right.
    getMapView().addView(buttons, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.RIGHT, getMapView().getHeight()  / 2, 0));

    // Centers the map on the search position and zooms one level closer than the level matching
    // the radius. For example a latitude of 48.86 becomes 48860000 micro-degrees, and the radius
    // of 10 km becomes 10000 m.
    if (currentPositionParameter != null)
    {
      final int geoPointLatitude = (int) (currentPositionParameter.latitude * 1E6);
      final int geoPointLongitude = (int) (currentPositionParameter.longitude * 1E6);
      final float radiusInMeters = currentPositionParameter.radiusInKilometer * 1000;
      getMapView().getController().animateTo(new GeoPoint(geoPointLatitude, geoPointLongitude));
      getMapView().getController().setZoom(SmartMapActivity.convertLatitudeDistanceInMetersIntoZoom(geoPointLatitude, radiusInMeters) + 1);
    }
  }

  // *************************************************************************************************
  // Activity IMPLEMENTATION
  // *************************************************************************************************

  @Override
  public void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    if (intent != null)
    {
      final LastFmWs.Venue venue = (LastFmWs.Venue) intent.getSerializableExtra("requestSelectedVenue");
      if (venue != null)
      {
        drawBubble(venue);
      }
    }
  }

  // *************************************************************************************************
  // SmartActivity IMPLEMENTATION
  // *************************************************************************************************

  /**
   * Contains the bubble view, in order to remove and refresh it.
   */
  private View mapBubble = null;

  /**
   * Rebuilds the map overlays from venuesInfo, broadcasts the address of the search position and
   * updates the state of the more button. Overlays are removed before they are added again so that
   * repeated refreshes do not stack them.
   */
  @Override
  public void onSynchronizeDisplayObjects()
  {
    super.onSynchronizeDisplayObjects();

    if (venuesItemizedOverlay != null)
    {
      getMapView().getOverlays().remove(venuesItemizedOverlay);
    }

    // We add several overlays to the map view, in place of the previous location overlay
    getMapView().getOverlays().remove(locationOverlay);
    locationOverlay = new MyLocationOverlay(this, getMapView());
    getMapView().getOverlays().add(locationOverlay);

    // We add the venues-based overlay if there are venues to display
    if (venuesItemizedOverlay == null)
    {
      // The pin height is stored here, and drawBubble uses it to place the bubble above the pin.
      final Drawable defaultMarker = getResources().getDrawable(R.drawable.pin);
      pinHeight = defaultMarker.getIntrinsicHeight();
      venuesItemizedOverlay = new CustomItemizedOverlay(defaultMarker);

    }

    // Old pins are cleared even when the new result is null, so a failed retrieval shows no stale
    // venues.
    venuesItemizedOverlay.clearOverlay();
    if (venuesInfo != null)
    {

      for (LastFmWs.Venue venue : venuesInfo.venues)
      {
        // Items are added in the same order as venuesInfo.venues, which lets onTap map an item
        // index back to its venue.
        venuesItemizedOverlay.addOverlay(new OverlayItem(new GeoPoint((int) (venue.latitude * 1E6), (int) (venue.longitude * 1E6)), venue.title, null));
      }
      getMapView().getOverlays().add(venuesItemizedOverlay);
    }

    // The address stays empty if geocoding throws or finds nothing, and it is broadcast in every
    // case.
    String address = "";
    if (isCurrentLocation == true && currentPositionParameter != null)
    {
      try
      {
        address = getAddress(currentPositionParameter.latitude, currentPositionParameter.longitude);
      }
      catch (IOException e)
      {
        log.error("Cannot determine current address");
      }
    }
    else if (isCurrentLocation == false)
    {
      try
      {
        address = getAddress(mapCenterParameter.latitude, mapCenterParameter.longitude);
      }
      catch (IOException e)
      {
        log.error("Cannot determine current address");
      }
    }
    sendBroadcast(new Intent(VenuesMapActivity.ACTION_ADDRESS_CHANGED).putExtra("requestAdress", address));

    // More pages exist while the current page is below pagesCount, for example page 2 of 3 enables
    // the button and page 3 of 3 disables it; the menu command uses the same test.
    if (venuesInfo != null && currentVenuePageCount < venuesInfo.pagesCount)
    {
      more.setEnabled(true);
    }
    else
    {
      more.setEnabled(false);
    }

    getMapView().invalidate();
  }

  // *************************************************************************************************
  // LocationListener IMPLEMENTATION
  // *************************************************************************************************

  public void onStatusChanged(String provider, int status, Bundle extras)
  {
    // Provider status changes are only logged.
    if (log.isDebugEnabled())
    {
      log.debug("The status change for the provider with name '" + provider + "' with status " + status);
    }
  }

  public void onProviderEnabled(String provider)
  {
  }

  public void onProviderDisabled(String provider)
  {
  }

  /**
   * Stores the newest position and wakes a retrieval waiting on the lock; notify needs the lock
   * held, hence the synchronized block.
   */
  public void onLocationChanged(Location location)
  {
    currentLocation = location;
    synchronized (locationSyncObject)
    {
      locationSyncObject.notify();
    }
  }

  // **********************************************************************************************
  // MENU AND BINDINGS
  // **********************************************************************************************

  @Override
  public List<StaticMenuCommand> getMenuCommands()
  {
    // The refresh command is always enabled, while the more command is enabled under the same rule
    // as the more button.
    final List<StaticMenuCommand> commands = new ArrayList<StaticMenuCommand>();
    commands.add(new StaticMenuCommand(R.string.menu_refresh, '1', 'r', R.drawable.ic_menu_refresh, new Commands.StaticEnabledExecutable()
    {

      public void run()
      {
        refreshVenues();
      }
    }));
    commands.add(new StaticMenuCommand(R.string.more, '2', 'm', R.drawable.ic_menu_add, new Commands.StaticExecutable()
    {

      public void run()
      {
        moreVenues();
      }

      @Override
      public boolean isEnabled()
      {
        return venuesInfo != null && currentVenuePageCount < venuesInfo.pagesCount;
      }
    }));
    return commands;
  }

  /**
   * Draws the bubble of the given venue, or removes it when the same venue object is passed again.
   * Either way it broadcasts the new selection, which is null after a removal.
   */
  public void drawBubble(LastFmWs.Venue venue)
  {
    // Remove anterior bubble
    if (mapBubble != null)
    {
      getMapView().removeView(mapBubble);
    }
    // If a venue is allready selected we unSelect it
    if (selectedVenue != venue)
    {
      selectedVenue = venue;
      // The bubble is 75% wide and 35% high of the smaller map side; for a 480 × 800 map that
      // gives 360 × 168 pixels.
      int screenWidth = getMapView().getWidth();
      int screenHeight = getMapView().getHeight();
      int layoutWidth = (int) (Math.min(screenWidth, screenHeight) * .75);
      int layoutHeight = (int) (Math.min(screenWidth, screenHeight) * .35);
      GeoPoint geoPoint = new GeoPoint((int) (selectedVenue.latitude * 1E6), (int) (selectedVenue.longitude * 1E6));

      mapBubble = LayoutInflater.from(getApplicationContext()).inflate(R.layout.venues_map_bubble, null);
      TextView title = (TextView) mapBubble.findViewById(R.id.title);
      title.setText(selectedVenue.title);
      TextView when = (TextView) mapBubble.findViewById(R.id.when);
      when.setText(DATE_FORMAT.format(venue.date));
      TextView where = (TextView) mapBubble.findViewById(R.id.where);
      where.setText(venue.getAddress());

      AdvancedImageDownloader.getInstance().get(((ImageView) mapBubble.findViewById(R.id.image)), selectedVenue.largeImageUrl,
          new AdvancedImageDownloader.TemporaryAndNoImageSpecs(R.drawable.lastfm_logo, R.drawable.lastfm_logo), getHandler(), SmartiesApplication.IMAGE_INSTRUCTIONS);
      // The bubble is anchored on the venue point and shifted left by half its width and up by its
      // height plus the pin height plus 2 pixels, so it sits centered above the pin.
      getMapView().addView(mapBubble, new MapView.LayoutParams(layoutWidth, layoutHeight, geoPoint, -(layoutWidth / 2), -(layoutHeight) - pinHeight - 2, 0));
      // Moves the map so that the bubble is fully visible

      Point geoPointPosition = new Point();
      // The venue's pixel position decides whether the bubble crosses an edge. A coordinate of -1
      // means that no edge was hit.
      getMapView().getProjection().toPixels(geoPoint, geoPointPosition);
      int positionX = -1;
      int positionY = -1;
      if (geoPointPosition.x - layoutWidth / 2 < 0)
      {
        // left edge
        positionX = layoutWidth / 2;
        // With a 360-pixel bubble, a venue at x = 100 crosses the left edge since 100 - 180 < 0,
        // so the target pixel becomes (180, screen height / 2).
        positionY = screenHeight / 2;
      }
      else if (geoPointPosition.x + layoutWidth / 2 > screenWidth)
      {
        // right edge
        positionX = screenWidth - layoutWidth / 2;
        // For a 480-pixel-wide map, a venue at x = 400 crosses the right edge since 400 + 180 >
        // 480, so the target x becomes 480 - 180 = 300.
        positionY = screenHeight / 2;
      }

      // Top edge: the target y becomes the bubble height plus the pin height plus 2; x keeps the
      // value from a side edge, or else takes the horizontal middle.
      if (geoPointPosition.y - layoutHeight - pinHeight - 2 < 0)
      {
        if (positionX == -1)
        {
          // top edge but not left or right edge
          positionX = screenWidth / 2;
        }
        positionY = pinHeight + layoutHeight + 2;
      }
      // Both coordinates are set whenever any edge branch ran, and the map center is then animated
      // to the geo point under the target pixel.
      if (positionX != -1 && positionY != -1)
      {
        GeoPoint geoPointForAnimation = getMapView().getProjection().fromPixels(positionX, positionY);
        getMapView().getController().animateTo(geoPointForAnimation);
      }
    }
    else
    {
      // The bubble was removed above, so this branch only clears the selection.
      selectedVenue = null;
    }
    //Send new Event
    sendBroadcast(new Intent("selectVenue.ACTION").putExtra("requestSelectedVenue", selectedVenue));
  }

  /**
   * Switches to map-center mode for good and searches from page 1 around the visible map center.
   * The radius comes from the zoom level over half the smaller map side, in kilometers. Other
   * screens are notified once the refresh completes.
   */
  private void refreshVenues()
  {
    // we now look for venues based on the map center and zoom
    isCurrentLocation = false;
    this.currentVenuePageCount = 1;
    // Map coordinates are in micro-degrees, so dividing by 1E6 gives degrees, for example 48860000
    // / 1E6 = 48.86.
    final double latitude = getMapView().getMapCenter().getLatitudeE6() / 1E6;
    final double longitude = getMapView().getMapCenter().getLongitudeE6() / 1E6;
    final double radiusInKilometers = SmartMapActivity.convertZoomIntoMeters(getMapView().getZoomLevel(), Math.min(getMapView().getHeight(), getMapView().getWidth()) / 2) / 1000d;
    mapCenterParameter = new LastFmWs.Parameter(latitude, longitude, radiusInKilometers, this.currentVenuePageCount);
    refreshBusinessObjectsAndDisplay(true, new Events.OnCompletion() {
      public void done() {
        notifiyParametersChanged();
      }
    });
  }

  /**
   * Requests the next page with the parameter of the current mode; onRetrieveBusinessObjects sends
   * currentVenuePageCount with the request.
   */
  private void moreVenues()
  {
    this.currentVenuePageCount++;
    refreshBusinessObjectsAndDisplay(true, new Events.OnCompletion() {
      public void done() {
        notifiyParametersChanged();
      }
    });
  }

  /**
   * Notifies to other activities that entry parameters have changed.
   */
  private void notifiyParametersChanged()
  {
    // Sends the active parameter, the page, the total events count, the count of venues shown and
    // the caller name; the caller name lets this activity's own listener ignore the broadcast.
    sendBroadcast(new Intent("parametersChanged.ACTION").putExtra("requestParameter", parameter).putExtra(
        "pageCount", currentVenuePageCount).putExtra("requestVenuesCount", venuesInfo.eventsCount).putExtra(
        "requestVenuesDisplayedCount", venuesInfo.venues.size()).putExtra("parameterCaller", getClass().getName()));
  }

  /**
   * Reverse-geocodes to at most one result and joins all its address lines, each followed by a
   * space. Two lines "A" and "B" give "A B ". The result is empty when there are no results.
   */
  private String getAddress(double latitude, double longitude)
      throws IOException
  {
    final Geocoder gcd = new Geocoder(this, Locale.getDefault());
    String address = "";
    final List<Address> addresses = gcd.getFromLocation(latitude, longitude, 1);
    if (addresses != null && addresses.size() > 0)
    {
      // The maximum address line index is inclusive
      for (int index = 0; index <= addresses.get(0).getMaxAddressLineIndex(); index++)
      {
        // Every line is kept, up to and including index getMaxAddressLineIndex.
        address += addresses.get(0).getAddressLine(index) + " ";
      }
    }
    return address;
  }

  // **********************************************************************************************
  // INNER CLASSES
  // **********************************************************************************************

  /**
   * Displays one pin per venue on the map; tapping a pin draws the bubble of its venue.
   */
  private final class CustomItemizedOverlay
      extends ItemizedOverlay<OverlayItem>
  {

    /**
     * Backing list of the overlay; the ItemizedOverlay superclass reads it through size and
     * createItem.
     */
    private final List<OverlayItem> overlayItems = new ArrayList<OverlayItem>();

    public CustomItemizedOverlay(Drawable defaultMarker)
    {
      // boundCenterBottom anchors the marker so that the bottom center of the pin sits on the
      // venue point.
      super(boundCenterBottom(defaultMarker));
    }

    @Override
    protected OverlayItem createItem(int i)
    {
      return overlayItems.get(i);
    }

    public int size()
    {
      return overlayItems.size();
    }

    public void addOverlay(OverlayItem overlayItem)
    {
      overlayItems.add(overlayItem);
      // populate must follow each change of the list so that the superclass reads the new size and
      // items again.
      populate();
    }

    public void clearOverlay()
    {
      overlayItems.clear();
      populate();
    }

    @Override
    protected boolean onTap(int i)
    {
      // The tapped index matches venuesInfo.venues because the items were added in that order;
      // returning true marks the tap as handled.
      drawBubble(venuesInfo.venues.get(i));
      return true;
    }

  }

}
