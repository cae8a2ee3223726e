package com.talvovel.smarties.module.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.talvovel.smarties.R;
import com.talvovel.smarties.SmartiesHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The "Map" module: the venues around the device on a map and in a list, and what can be done with
 * one of them, against the Last.fm stand-in; the device's location provider gives a fix near Paris.
 */
@RunWith(RobolectricTestRunner.class)
public final class VenuesTest
{

  @Before
  public void setUp()
      throws Exception
  {
    SmartiesHost.setUp();
  }

  /**
   * Venues on the map: the header shows the progress while the device is located; the fix near
   * Paris gives the first page of events, a pin each, counted in the
   * header; a tap on a pin shows its bubble, a second tap hides it.
   */
  @Test
  public void venuesOnTheMap()
      throws Exception
  {
    final VenuesGroupActivity group = openMap(false);
    final View progress = group.findViewById(R.id.progress);
    SmartiesHost.waitFor("the search to start", 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return progress.getVisibility() == View.VISIBLE;
      }
    });
    assertEquals("Finding your location…", text(group.getWindow().getDecorView(), R.id.address));
    giveFix(group);
    final MapView mapView = map(group).getMapView();
    waitForText(group, R.id.venues, "5 of 7 events shown");
    assertEquals(View.INVISIBLE, progress.getVisibility());
    assertEquals(5, pins(mapView));

    tapVenue(mapView, 48.8555, 2.3744);
    assertEquals("Nightjar Quartet", text(mapView, R.id.title));
    assertEquals("Jan 15, 2010 08:30 PM", text(mapView, R.id.when));
    assertEquals("14 rue de la Roquette - Paris", text(mapView, R.id.where));
    final ImageView image = (ImageView) mapView.findViewById(R.id.image);
    SmartiesHost.waitFor("the venue's image", 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return imageWidth(image) == 126;
      }
    });

    tapVenue(mapView, 48.8555, 2.3744);
    assertNull(mapView.findViewById(R.id.title));
  }

  /**
   * The more button adds the next page while pages remain; the refresh button searches around the
   * map's centre, from the first page again, and leaves no pin to tap where it finds nothing.
   */
  @Test
  public void moreAndRefreshOnTheMap()
      throws Exception
  {
    final VenuesGroupActivity group = openMap(true);
    final MapView mapView = map(group).getMapView();
    waitForText(group, R.id.venues, "5 of 7 events shown");
    assertTrue(mapView.findViewById(R.id.more).isEnabled());

    mapView.findViewById(R.id.more).performClick();
    waitForText(group, R.id.venues, "7 of 7 events shown");
    assertEquals(7, pins(mapView));
    assertEquals(false, mapView.findViewById(R.id.more).isEnabled());

    mapView.getController().animateTo(new GeoPoint(45742000, 4818000));
    mapView.findViewById(R.id.refresh).performClick();
    waitForText(group, R.id.venues, "1 of 1 events shown");
    assertEquals(1, pins(mapView));
    tapVenue(mapView, 45.742, 4.818);
    assertEquals("Rhone Brass Band", text(mapView, R.id.title));

    mapView.getController().animateTo(new GeoPoint(0, 0));
    mapView.findViewById(R.id.refresh).performClick();
    waitForText(group, R.id.venues, "No event around");
    tapVenue(mapView, 45.742, 4.818);
    assertEquals(0, pins(mapView));
  }

  /**
   * With no fix from the location provider in time, the no-location dialog shows and no search is
   * made.
   */
  @Test
  public void noLocation()
      throws Exception
  {
    final VenuesGroupActivity group = openMap(false);
    SmartiesHost.waitFor("the no-location dialog", 25000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() == true;
      }
    });
    final ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
    assertEquals("Problem", dialog.getTitle().toString());
    assertEquals("Your location could not be found. Please turn on a location provider.", dialog.getMessage().toString());
    assertEquals(false, group.findViewById(R.id.switcher).isEnabled());
  }

  /**
   * Venues in a list: the switcher turns the map into the list with a rotation; the rows show
   * image, title, date and address; the "more" row adds the next page, which the map shows too once
   * switched back.
   */
  @Test
  public void venuesInAList()
      throws Exception
  {
    final VenuesGroupActivity group = openMap(true);
    waitForText(group, R.id.venues, "5 of 7 events shown");
    final ListView list = switchTo(group, VenuesListActivity.class).getSmartListView().getListView();
    SmartiesHost.waitFor("the rows", 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return list.getChildCount() > 0 && list.getAdapter().getCount() == 6;
      }
    });
    final View row = list.getChildAt(0);
    assertEquals("Nightjar Quartet", text(row, R.id.title));
    assertEquals("Jan 15, 2010 08:30 PM", text(row, R.id.when));
    assertEquals("14 rue de la Roquette - Paris", text(row, R.id.where));
    SmartiesHost.waitFor("the row's image", 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return imageWidth((ImageView) list.getChildAt(0).findViewById(R.id.image)) == 126;
      }
    });
    final View more = list.getAdapter().getView(5, null, list);
    assertEquals("More…", text(more, R.id.text));

    list.performItemClick(more, 5, 5);
    waitForText(group, R.id.venues, "7 of 7 events shown");
    SmartiesHost.waitFor("the next page", 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return list.getAdapter().getCount() == 7;
      }
    });
    assertEquals("Paper Kites Orchestra", text(list.getAdapter().getView(6, null, list), R.id.title));

    final MapView mapView = switchTo(group, VenuesMapActivity.class).getMapView();
    SmartiesHost.waitFor("the pins of both pages", 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return pins(mapView) == 7;
      }
    });
  }

  /**
   * Act on a venue: a row's tap opens its context menu; e-mail, SMS and share send the texts
   * formatted from the venue, the web site opens its page, and "see on the map" shows its bubble.
   */
  @Test
  public void actOnAVenue()
      throws Exception
  {
    final VenuesGroupActivity group = openMap(true);
    waitForText(group, R.id.venues, "5 of 7 events shown");
    final ListView list = switchTo(group, VenuesListActivity.class).getSmartListView().getListView();
    SmartiesHost.waitFor("the rows", 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return list.getChildCount() > 1;
      }
    });
    final String venue = "Orchard Radio, 3 quai de la Tournelle - Paris, Jan 16, 2010 09:00 PM";
    final String page = "http://www.last.fm/event/1000002";

    final Intent email = choose(list, 1, "Send by e-mail");
    assertEquals(Intent.ACTION_SEND, email.getAction());
    assertEquals("text/plain", email.getType());
    assertEquals(venue, email.getStringExtra(Intent.EXTRA_SUBJECT));
    assertEquals("Everything about this event: " + page, email.getStringExtra(Intent.EXTRA_TEXT));
    final Intent sms = choose(list, 1, "Send by SMS");
    assertEquals(Intent.ACTION_SEND, sms.getAction());
    assertEquals(venue + ": " + page, sms.getStringExtra(Intent.EXTRA_TEXT));
    final Intent share = choose(list, 1, "Share");
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals(venue + ": " + page, share.getStringExtra(Intent.EXTRA_TEXT));
    final Intent webSite = choose(list, 1, "Go to the web site");
    assertEquals(Intent.ACTION_VIEW, webSite.getAction());
    assertEquals(page, webSite.getDataString());

    assertNull(choose(list, 1, "See on the map"));
    final MapView mapView = map(group).getMapView();
    SmartiesHost.waitFor("the map with the venue's bubble", 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return group.getFrameLayout().getChildAt(0) == map(group).getWindow().getDecorView() && mapView.findViewById(R.id.title) != null;
      }
    });
    assertEquals("Orchard Radio", text(mapView, R.id.title));
  }

  /**
   * Opens the "Map" module from the modules list, as the user does; the device's location provider
   * then gives a fix near Paris, or none.
   */
  private static VenuesGroupActivity openMap(boolean withFix)
      throws Exception
  {
    final ListView modules = SmartiesHost.modulesList(SmartiesHost.launch()).getSmartListView().getListView();
    modules.performItemClick(modules.getAdapter().getView(2, null, modules), 2, 2);
    final VenuesGroupActivity group = (VenuesGroupActivity) SmartiesHost.startNext();
    if (withFix == true)
    {
      giveFix(group);
    }
    return group;
  }

  /**
   * The device's location provider gives a fix near Paris.
   */
  private static void giveFix(VenuesGroupActivity group)
  {
    final Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(48.86);
    fix.setLongitude(2.34);
    fix.setTime(System.currentTimeMillis());
    shadowOf((LocationManager) map(group).getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
  }

  private static VenuesMapActivity map(VenuesGroupActivity group)
  {
    return (VenuesMapActivity) group.getLocalActivityManager().getActivity(VenuesMapActivity.class.getName());
  }

  /**
   * Taps the switcher, checks that the frame turns, and waits for the other window to show and the
   * switcher to come back.
   */
  private static <T> T switchTo(final VenuesGroupActivity group, Class<T> activityClass)
      throws Exception
  {
    group.findViewById(R.id.switcher).performClick();
    assertTrue(group.getFrameLayout().getAnimation() instanceof Rotate3dAnimation);
    final T activity = activityClass.cast(group.getLocalActivityManager().getActivity(activityClass.getName()));
    SmartiesHost.waitFor("the other window", 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return group.getFrameLayout().getChildAt(0) == ((android.app.Activity) activity).getWindow().getDecorView()
            && group.findViewById(R.id.switcher).isEnabled() == true;
      }
    });
    return activity;
  }

  /**
   * Taps the row at that position, chooses the item of its context menu, and returns the intent
   * then started, if any.
   */
  private static Intent choose(ListView list, int position, String item)
  {
    list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
    ShadowLooper.idleMainLooper();
    final AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    final ListView items = menu.getListView();
    for (int index = 0; index < items.getAdapter().getCount(); index++)
    {
      if (items.getAdapter().getItem(index).toString().equals(item) == true)
      {
        shadowOf(menu).clickOnItem(index);
        ShadowLooper.idleMainLooper();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      }
    }
    throw new AssertionError("No item " + item);
  }

  /**
   * Taps the map on the pin of the venue at that place.
   */
  private static void tapVenue(MapView mapView, double latitude, double longitude)
  {
    final Point pixel = mapView.getProjection().toPixels(new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6)), null);
    final long now = SystemClock.uptimeMillis();
    mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pixel.x, pixel.y - 5, 0));
    mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, pixel.x, pixel.y - 5, 0));
    ShadowLooper.idleMainLooper();
  }

  private static int pins(MapView mapView)
  {
    int pins = 0;
    for (Overlay overlay : mapView.getOverlays())
    {
      if (overlay instanceof ItemizedOverlay)
      {
        pins += ((ItemizedOverlay<?>) overlay).size();
      }
    }
    return pins;
  }

  /**
   * @return the width of the image shown, the downloaded one once the cross-fade has started
   */
  private static int imageWidth(ImageView image)
  {
    Drawable drawable = image.getDrawable();
    if (drawable instanceof LayerDrawable)
    {
      drawable = ((LayerDrawable) drawable).getDrawable(((LayerDrawable) drawable).getNumberOfLayers() - 1);
    }
    return drawable == null ? -1 : drawable.getIntrinsicWidth();
  }

  private static String text(View view, int id)
  {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  private static void waitForText(final android.app.Activity activity, final int id, final String expected)
      throws Exception
  {
    SmartiesHost.waitFor("\"" + expected + "\"", 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return expected.equals(((TextView) activity.findViewById(id)).getText().toString());
      }
    });
  }

}
