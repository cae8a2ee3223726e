package com.talvovel.smarties;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvovel.droid4me.app.WrappedSmartListActivity;
import com.talvovel.droid4me.ext.widget.SmartGallery;
import com.talvovel.droid4me.widget.SmartImageView;
import com.talvovel.smarties.module.gallery.CoverFlow;
import com.talvovel.smarties.module.map.VenuesGroupActivity;
import com.talvovel.smarties.module.map.VenuesMapActivity;
import com.talvovel.smarties.module.notification.DataStreamingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The resources: the entry screen of each module opens on them, with the views its code looks up,
 * of the classes it casts them to.
 */
@RunWith(RobolectricTestRunner.class)
public final class ResourcesTest
{

  @Before
  public void setUp()
      throws Exception
  {
    SmartiesHost.setUp();
  }

  /**
   * Opens each module from the modules list, waits for its content, and checks its layouts, rows,
   * headers and footers.
   */
  @Test
  public void modulesScreens()
      throws Exception
  {
    final ModulesGroupActivity modules = SmartiesHost.launch();
    assertViews(SmartiesHost.modulesList(modules).getSmartListView().getListView().getChildAt(0), R.id.icon, ImageView.class, R.id.title,
        TextView.class, R.id.description, TextView.class);

    // Photo contest: the galleries above the list of a contest's photos, then the "more" row
    final ListView photos = waitForRows(openModule(modules, 0), 5);
    assertViews(photos.getRootView(), R.id.progress, ProgressBar.class, R.id.gallery, SmartGallery.class);
    assertViews(row(photos, 0), R.id.text, TextView.class);
    assertViews(row(photos, 1), R.id.title, TextView.class, R.id.description, TextView.class, R.id.image, SmartImageView.class);
    assertViews(row(photos, photos.getAdapter().getCount() - 1), R.id.text, TextView.class);

    // Cover flow
    final Activity coverFlow = openModule(modules, 1);
    assertViews(coverFlow.getWindow().getDecorView(), R.id.coverFlow, CoverFlow.class, R.id.progress, ProgressBar.class);
    SmartiesHost.waitFor("the cover flow", 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return ((CoverFlow) coverFlow.findViewById(R.id.coverFlow)).getAdapter() != null;
      }
    });

    // Map: the header, then the map's buttons once the venues around the device's location load
    final VenuesGroupActivity venues = (VenuesGroupActivity) openModule(modules, 2);
    assertViews(venues.getWindow().getDecorView(), R.id.address, TextView.class, R.id.venues, TextView.class, R.id.switcher, ImageButton.class, R.id.progress,
        ProgressBar.class);
    assertTrue(venues.findViewById(R.id.switcher).getParent() instanceof RelativeLayout);
    final Activity map = venues.getLocalActivityManager().getActivity(VenuesMapActivity.class.getName());
    final LocationManager locationManager = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
    final Location location = new Location(locationManager.getBestProvider(new Criteria(), true));
    location.setLatitude(48.86);
    location.setLongitude(2.34);
    Shadows.shadowOf(locationManager).simulateLocation(location);
    SmartiesHost.waitFor("the map's buttons", 30000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return map.findViewById(R.id.refresh) != null;
      }
    });
    assertViews(map.getWindow().getDecorView(), R.id.refresh, ImageButton.class, R.id.more, ImageButton.class);

    // Headlines: the header bar, then the categories gallery, a category header and a headline
    final WrappedSmartListActivity headlines = (WrappedSmartListActivity) openModule(modules, 3);
    final ListView headlinesList = waitForRows(headlines, 3);
    assertViews(headlines.getWindow().getDecorView(), R.id.home, ImageButton.class, R.id.headerTitle, TextView.class, R.id.separator2, View.class, R.id.action,
        ImageButton.class, R.id.separator3, View.class, R.id.refresh, ImageButton.class, R.id.refreshProgress, ProgressBar.class, R.id.separator4, View.class,
        R.id.search, ImageButton.class);
    assertViews(row(headlinesList, 0), R.id.gallery, SmartGallery.class);
    assertViews(row(headlinesList, 1), R.id.topicTitle, TextView.class);
    assertViews(row(headlinesList, 2), R.id.itemTitle, TextView.class, R.id.itemDescription, TextView.class, R.id.itemCategory, TextView.class,
        R.id.itemPubDate, TextView.class, R.id.flagView, ImageView.class);

    // Indicators: the countries, above the comparison footer, hidden until the selection mode
    final WrappedSmartListActivity countries = (WrappedSmartListActivity) openModule(modules, 4);
    final ListView countriesList = waitForRows(countries, 3);
    assertViews(row(countriesList, 0), R.id.itemTitle, TextView.class, R.id.itemDescription, TextView.class, R.id.flagView, ImageView.class,
        R.id.countrySelection, ImageView.class);
    final View footer = countries.getSmartListView().getChildAt(countries.getSmartListView().getChildCount() - 1);
    assertViews(footer, R.id.compare, Button.class, R.id.cancel, Button.class);
    assertEquals(View.GONE, footer.getVisibility());

    // News feed: the first three rows have three layouts
    final ListView news = waitForRows(openModule(modules, 5), 3);
    for (int position = 0; position < 3; position++)
    {
      assertViews(row(news, position), R.id.title, TextView.class, R.id.description, TextView.class, R.id.image, SmartImageView.class);
    }

    // Data streaming: the background, then a row once a message arrives from the broker
    final DataStreamingActivity streaming = (DataStreamingActivity) openModule(modules, 6);
    assertTrue(streaming.getSmartListView().getListView().getBackground() instanceof BitmapDrawable);
    streaming.onPublishArrived("LifeCycle", "someone-onStart-ThemeActivity-1000-someone".getBytes());
    assertViews(row(waitForRows(streaming, 1), 0), R.id.when, View.class, R.id.received, TextView.class, R.id.sent, TextView.class, R.id.title,
        TextView.class, R.id.text, TextView.class);

    // Messaging: the sending footer
    final WrappedSmartListActivity messaging = (WrappedSmartListActivity) openModule(modules, 7);
    assertViews(messaging.getSmartListView().getChildAt(messaging.getSmartListView().getChildCount() - 1), R.id.title, EditText.class, R.id.text,
        EditText.class, R.id.send, Button.class);

    // Theme: the planets in a list and a spinner
    final Activity theme = openModule(modules, 8);
    assertViews(theme.getWindow().getDecorView(), R.id.listTheme, ListView.class, R.id.spinTheme, Spinner.class);
    assertEquals(theme.getResources().getStringArray(R.array.planets).length, ((ListView) theme.findViewById(R.id.listTheme)).getAdapter().getCount());
    assertTrue(((Spinner) theme.findViewById(R.id.spinTheme)).getAdapter().getCount() > 0);

    // No screen met a problem
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  /**
   * Asserts that the view holds each id, followed by the class its view must have.
   */
  private static void assertViews(View root, Object... idsAndClasses)
  {
    for (int index = 0; index < idsAndClasses.length; index += 2)
    {
      final View view = root.findViewById((Integer) idsAndClasses[index]);
      final Class<?> viewClass = (Class<?>) idsAndClasses[index + 1];
      assertTrue(root.getResources().getResourceEntryName((Integer) idsAndClasses[index]) + " is " + view + ", not a " + viewClass.getSimpleName(),
          viewClass.isInstance(view));
    }
  }

  private static Activity openModule(ModulesGroupActivity modules, int position)
      throws Exception
  {
    final ListView list = SmartiesHost.modulesList(modules).getSmartListView().getListView();
    list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    return SmartiesHost.startNext();
  }

  /**
   * Waits for the list of the activity to hold that many rows at least, and returns it.
   */
  private static ListView waitForRows(Activity activity, final int count)
      throws Exception
  {
    final ListView list = ((WrappedSmartListActivity) activity).getSmartListView().getListView();
    SmartiesHost.waitFor("the rows of " + activity.getClass().getSimpleName(), 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return list.getAdapter() != null && list.getAdapter().getCount() >= count;
      }
    });
    return list;
  }

  /**
   * Builds the row at that position, as the list does.
   */
  private static View row(ListView list, int position)
  {
    return list.getAdapter().getView(position, null, list);
  }

}
