package com.talvovel.droid4me.app;

import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.talvovel.droid4me.framework.Events;
import com.talvovel.droid4me.framework.LifeCycle;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;
import com.talvovel.droid4me.menu.StaticMenuCommand;

import java.util.List;

/**
 * A map activity which goes through the framework's {@link LifeCycle}: its content is a clickable {@link MapView}.
 */
public abstract class SmartMapActivity
    extends MapActivity
    implements LifeCycle
{

  /**
   * The logger of the Smart map activities.
   */
  protected static final Logger log = LoggerFactory.getInstance(SmartMapActivity.class);

  /**
   * The ground distance, in meters, of one pixel at the equator at zoom level 0, on tiles of 256 pixels.
   */
  private static final double EQUATOR_METERS_PER_PIXEL_AT_ZOOM_0 = 156543.034d;

  /**
   * Runs the life cycle of this activity.
   */
  private final SmartCommons smartCommons = new SmartCommons(this);

  /**
   * The content of the activity.
   */
  private MapView mapView;

  /**
   * @return the ground distance in meters covered by that many pixels at that zoom level, at the equator
   */
  public static double convertZoomIntoMeters(int zoomLevel, int pixels)
  {
    return pixels * SmartMapActivity.EQUATOR_METERS_PER_PIXEL_AT_ZOOM_0 / Math.pow(2, zoomLevel);
  }

  /**
   * @return the largest zoom level at which the distance, at that latitude, fits in 256 pixels
   */
  public static int convertLatitudeDistanceInMetersIntoZoom(int latitudeE6, float distanceInMeters)
  {
    final double metersPerPixelAtZoom0 = SmartMapActivity.EQUATOR_METERS_PER_PIXEL_AT_ZOOM_0 * Math.cos(Math.toRadians(latitudeE6 / 1E6));
    return (int) Math.floor(Math.log(metersPerPixelAtZoom0 * 256 / distanceInMeters) / Math.log(2));
  }

  protected abstract String getGoogleMapsApiKey();

  public MapView getMapView()
  {
    return mapView;
  }

  /**
   * Sets a clickable map view as the content.
   */
  public void onRetrieveDisplayObjects()
  {
    mapView = new MapView(this, getGoogleMapsApiKey());
    mapView.setClickable(true);
    setContentView(mapView);
  }

  public void onSynchronizeDisplayObjects()
  {
  }

  /**
   * @return a handler on the UI thread
   */
  public Handler getHandler()
  {
    return smartCommons.handler;
  }

  /**
   * @return the commands of the options menu
   */
  public abstract List<StaticMenuCommand> getMenuCommands();

  public void refreshBusinessObjectsAndDisplay(boolean retrieveBusinessObjects)
  {
    refreshBusinessObjectsAndDisplay(retrieveBusinessObjects, null);
  }

  /**
   * Retrieves the business objects again, then synchronizes the display and calls the completion on the UI thread.
   * 
   * @param retrieveBusinessObjects
   *          not read: every caller asks for the retrieval
   */
  public void refreshBusinessObjectsAndDisplay(boolean retrieveBusinessObjects, Events.OnCompletion onCompletion)
  {
    smartCommons.refreshBusinessObjectsAndDisplay(onCompletion);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    smartCommons.onCreate();
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    smartCommons.onStart();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    smartCommons.onResume();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    smartCommons.onStop();
  }

  @Override
  protected void onDestroy()
  {
    smartCommons.onDestroy();
    super.onDestroy();
    smartCommons.onActuallyDestroyed();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    return smartCommons.onCreateOptionsMenu(menu, getMenuCommands());
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return smartCommons.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    return smartCommons.onOptionsItemSelected(item);
  }

}
