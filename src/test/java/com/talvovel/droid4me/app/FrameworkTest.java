package com.talvovel.droid4me.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.talvovel.droid4me.framework.DetailsProvider;
import com.talvovel.droid4me.framework.Events;
import com.talvovel.droid4me.framework.LifeCycle;
import com.talvovel.smarties.ModulesActivity;
import com.talvovel.smarties.ModulesGroupActivity;
import com.talvovel.smarties.R;
import com.talvovel.smarties.SmartiesHost;
import com.talvovel.smarties.SmartiesSplashScreenActivity;
import com.talvovel.smarties.bo.MessagingNotification;
import com.talvovel.smarties.bo.WorldBankCountry;
import com.talvovel.smarties.module.gallery.CoverFlow;
import com.talvovel.smarties.module.gallery.CoverFlowActivity;
import com.talvovel.smarties.module.gallery.PhotoGalleryActivity;
import com.talvovel.smarties.module.indicators.CountriesListActivity;
import com.talvovel.smarties.module.indicators.IndicatorsListActivity;
import com.talvovel.smarties.module.map.VenuesGroupActivity;
import com.talvovel.smarties.module.map.VenuesListActivity;
import com.talvovel.smarties.module.map.VenuesMapActivity;
import com.talvovel.smarties.module.notification.MessagingNotificationActivity;
import com.talvovel.smarties.module.theme.ThemeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules of the framework which the app's screens rest on: the life cycle's order and threads,
 * the loading broadcasts, the redirection to the splash screen, the error dialog, the list's
 * wrappers and the group's embedded activities.
 */
@RunWith(RobolectricTestRunner.class)
public final class FrameworkTest
{

  /**
   * Records the steps of its life cycle with the thread each one runs on; no screen of the app
   * shows them.
   */
  public static final class RecordingActivity
      extends SmartActivity
      implements LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy, AppPublics.SendLoadingIntent, AppPublics.BroadcastListenerProvider
  {

    /**
     * The steps, in their order.
     */
    final List<String> steps = new CopyOnWriteArrayList<String>();

    /**
     * What its own loading listener heard.
     */
    final List<Boolean> loadings = new CopyOnWriteArrayList<Boolean>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      steps.add("onCreate returned");
    }

    public AppPublics.BroadcastListener getBroadcastListener()
    {
      return new AppPublics.LoadingBroadcastListener(this)
      {
        @Override
        protected void onLoading(boolean isLoading)
        {
          loadings.add(isLoading);
        }
      };
    }

    public void onRetrieveDisplayObjects()
    {
      // The application's interceptor requests the progress feature at onActuallyCreatedDone
      steps.add("display objects " + thread() + " progress " + getWindow().hasFeature(Window.FEATURE_INDETERMINATE_PROGRESS));
      setContentView(new TextView(this));
    }

    public void onRetrieveBusinessObjects()
    {
      steps.add("business objects " + thread());
    }

    public void onFulfillDisplayObjects()
    {
      steps.add("fulfil " + thread());
    }

    public void onSynchronizeDisplayObjects()
    {
      steps.add("synchronize " + thread());
    }

  }

  @Before
  public void setUp()
      throws Exception
  {
    SmartiesHost.setUp();
  }

  /**
   * The content is built in onCreate, after onActuallyCreatedDone; the business objects are
   * retrieved once onCreate has returned, on a worker thread, then fulfilled once and synchronized
   * after each retrieval on the UI thread; each retrieval is broadcast as loading, true then false,
   * to the sender's listener and to the listeners of all activities, not to those of another one.
   */
  @Test
  public void lifeCycle()
      throws Exception
  {
    final ModulesGroupActivity modules = SmartiesHost.launch();
    final List<Boolean> heardByAll = listenToLoading(new ArrayList<Boolean>(), modules, false);
    final List<Boolean> heardByModules = listenToLoading(new ArrayList<Boolean>(), modules, true);
    final RecordingActivity activity = Robolectric.buildActivity(RecordingActivity.class).setup().get();
    waitForSize("the retrieval", activity.steps, 5);
    waitForSize("the loading", activity.loadings, 2);
    assertEquals(Arrays.asList("display objects UI progress true", "onCreate returned", "business objects worker", "fulfil UI", "synchronize UI"),
        activity.steps);
    assertEquals(Arrays.asList(true, false), activity.loadings);

    activity.refreshBusinessObjectsAndDisplay(true, new Events.OnCompletion()
    {
      public void done()
      {
        activity.steps.add("done " + thread());
      }
    });
    waitForSize("the refresh", activity.steps, 8);
    waitForSize("the loading", activity.loadings, 4);
    assertEquals(Arrays.asList("business objects worker", "synchronize UI", "done UI"), activity.steps.subList(5, 8));
    assertEquals(Arrays.asList(true, false, true, false), activity.loadings);
    assertEquals(Arrays.asList(true, false, true, false), heardByAll);
    assertEquals(Arrays.<Boolean> asList(), heardByModules);
  }

  /**
   * An activity opened before the splash screen has run goes to it, without its life cycle; once
   * the splash screen has run, an activity opens as asked.
   */
  @Test
  public void redirection()
      throws Exception
  {
    // The methods of this class share the process, in which another test may have run the splash
    final Field initialized = SmartSplashScreenActivity.class.getDeclaredField("INITIALIZED");
    initialized.setAccessible(true);
    ((Set<?>) initialized.get(null)).clear();
    final ModulesGroupActivity early = Robolectric.buildActivity(ModulesGroupActivity.class).setup().get();
    assertTrue(early.isFinishing());
    assertNull(early.getFrameLayout());
    assertEquals(SmartiesSplashScreenActivity.class.getName(), nextStarted().getComponent().getClassName());

    SmartiesHost.launch();
    final CountriesListActivity countries = Robolectric.buildActivity(CountriesListActivity.class).setup().get();
    assertFalse(countries.isFinishing());
    assertNotNull(countries.getSmartListView());
    assertNull(nextStarted());
  }

  /**
   * A screen whose business objects are unavailable, as the cover flow started without its photos,
   * shows the error dialog and goes no further, while the app keeps running.
   */
  @Test
  public void unavailableBusinessObjects()
      throws Exception
  {
    final ModulesGroupActivity modules = SmartiesHost.launch();
    final CoverFlowActivity coverFlow = Robolectric.buildActivity(CoverFlowActivity.class).setup().get();
    SmartiesHost.waitFor("the error dialog", 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return ShadowAlertDialog.getLatestAlertDialog() != null;
      }
    });
    final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(coverFlow.getString(R.string.problem), Shadows.shadowOf(dialog).getTitle());
    assertEquals(coverFlow.getString(R.string.unavailableItem), Shadows.shadowOf(dialog).getMessage());
    assertNull(((CoverFlow) coverFlow.findViewById(R.id.coverFlow)).getAdapter());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertFalse(dialog.isShowing());
    assertFalse(coverFlow.isFinishing());
    assertTrue(openModule(modules, 8) instanceof ThemeActivity);
  }

  /**
   * A list's item is the row's wrapper, which builds the row and receives its click, its swipes
   * (and no click after them, none on a disabled row) and gives its context menu.
   */
  @Test
  public void listRows()
      throws Exception
  {
    final ModulesGroupActivity modules = SmartiesHost.launch();
    final CountriesListActivity countries = (CountriesListActivity) openModule(modules, 4);
    final ListView countriesList = waitForRows(countries, 3);
    final View romania = countriesList.getChildAt(1);
    assertEquals("Romania", ((WorldBankCountry) ((DetailsProvider.BusinessViewWrapper<?>) countriesList.getItemAtPosition(1)).getBusinessObject()).name);
    assertEquals("Romania", ((TextView) romania.findViewById(R.id.itemTitle)).getText().toString());
    countriesList.performItemClick(romania, 1, 1);
    assertEquals("Romania", sentCountry(nextStarted()));
    countriesList.showContextMenuForChild(countriesList.getChildAt(2));
    ShadowLooper.idleMainLooper();
    final ShadowAlertDialog contextMenu = Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals(1, contextMenu.getAdapter().getCount());
    assertEquals(countries.getString(R.string.Indicators_menu_selectCountry), ((MenuItem) contextMenu.getAdapter().getItem(0)).getTitle());
    contextMenu.clickOnItem(0);
    ShadowLooper.idleMainLooper();
    assertEquals("Turkey", sentCountry(nextStarted()));

    final ListView photosList = waitForRows((WrappedSmartListActivity) openModule(modules, 0), 3);
    swipe(photosList, 1, 250, 50);
    Intent intent = nextStarted();
    assertEquals(CoverFlowActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals(3, ((List<?>) intent.getSerializableExtra(CoverFlowActivity.IMAGE_DESCRIPTION_FEEDS)).size());
    swipe(photosList, 2, 50, 250);
    intent = nextStarted();
    assertEquals(PhotoGalleryActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals(1, intent.getIntExtra(PhotoGalleryActivity.SELECTED_INDEX, -1));
    swipe(photosList, 0, 250, 50);
    assertNull(nextStarted());
  }

  /**
   * The messages MessagingNotificationActivity sets after its super.onCreate are listed, and the
   * list follows the changes made to the wrappers list it returned, from the broker's thread or
   * from its menu.
   */
  @Test
  public void listChanges()
      throws Exception
  {
    SmartiesHost.launch();
    final ArrayList<MessagingNotification> messages = new ArrayList<MessagingNotification>();
    messages.add(new MessagingNotification("someone-Hello-1000-How are you?", new GregorianCalendar()));
    final MessagingNotificationActivity messaging = Robolectric.buildActivity(MessagingNotificationActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), MessagingNotificationActivity.class).putExtra("messages", messages)).setup().get();
    final ListView list = waitForRows(messaging, 1);
    assertEquals("Hello", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());

    final Thread broker = new Thread(new Runnable()
    {
      public void run()
      {
        messaging.onPublishArrived("MessagingNotification", "someone-Goodbye-2000-See you".getBytes());
      }
    });
    broker.start();
    broker.join();
    waitForRows(messaging, 2);
    assertEquals("Goodbye", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());

    // The first command of its menu clears the list
    assertTrue(messaging.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, Menu.FIRST, 0));
    ShadowLooper.idleMainLooper();
    assertEquals(0, list.getAdapter().getCount());
  }

  /**
   * A group shows in its frame the embedded activity it switches to, started with the group's sub
   * intent; startActivity(id, intent) only starts it, leaving its window to the caller.
   */
  @Test
  public void groupActivities()
      throws Exception
  {
    final ModulesGroupActivity modules = SmartiesHost.launch();
    final View listWindow = SmartiesHost.modulesList(modules).getWindow().getDecorView();
    assertEquals(ModulesActivity.class.getName(), modules.getCurrentActivityId());
    modules.findViewById(R.id.gallery).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals("ModuleDescriptionActivity0", modules.getCurrentActivityId());
    assertEquals(2, modules.getFrameLayout().getChildCount());
    assertSame(listWindow, modules.getFrameLayout().getChildAt(1));
    assertEquals(View.GONE, listWindow.getVisibility());
    modules.findViewById(R.id.list).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals(ModulesActivity.class.getName(), modules.getCurrentActivityId());
    assertEquals(2, modules.getFrameLayout().getChildCount());
    assertEquals(View.VISIBLE, listWindow.getVisibility());

    final VenuesGroupActivity venues = (VenuesGroupActivity) openModule(modules, 2);
    final Activity map = venues.getLocalActivityManager().getActivity(VenuesMapActivity.class.getName());
    assertEquals(VenuesMapActivity.class.getName(), venues.getCurrentActivityId());
    assertEquals(1, venues.getFrameLayout().getChildCount());
    assertSame(map.getWindow().getDecorView(), venues.getFrameLayout().getChildAt(0));
    assertEquals(1, map.getIntent().getIntExtra("pageCount", 0));

    // The device finds its location, then the venues around it load and the switcher works
    final LocationManager locationManager = (LocationManager) map.getSystemService(Context.LOCATION_SERVICE);
    final Location location = new Location(locationManager.getBestProvider(new Criteria(), true));
    location.setLatitude(48.86);
    location.setLongitude(2.34);
    Shadows.shadowOf(locationManager).simulateLocation(location);
    final View switcher = venues.findViewById(R.id.switcher);
    SmartiesHost.waitFor("the venues", 30000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return switcher.isEnabled();
      }
    });
    switcher.performClick();
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    final Activity list = venues.getLocalActivityManager().getActivity(VenuesListActivity.class.getName());
    assertEquals(VenuesListActivity.class.getName(), venues.getCurrentActivityId());
    assertEquals(1, venues.getFrameLayout().getChildCount());
    assertSame(list.getWindow().getDecorView(), venues.getFrameLayout().getChildAt(0));
    assertNotNull(list.getIntent().getSerializableExtra("requestParameter"));
  }

  private static String thread()
  {
    return Looper.myLooper() == Looper.getMainLooper() ? "UI" : "worker";
  }

  private static List<Boolean> listenToLoading(final List<Boolean> heard, Activity activity, boolean restrictToActivity)
  {
    final AppPublics.LoadingBroadcastListener listener = new AppPublics.LoadingBroadcastListener(activity, restrictToActivity)
    {
      @Override
      protected void onLoading(boolean isLoading)
      {
        heard.add(isLoading);
      }
    };
    RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        listener.onReceive(intent);
      }
    }, listener.getIntentFilter());
    return heard;
  }

  private static void waitForSize(String what, final List<?> list, final int size)
      throws Exception
  {
    SmartiesHost.waitFor(what, 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return list.size() >= size;
      }
    });
  }

  private static Intent nextStarted()
  {
    return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
  }

  /**
   * Taps the module's row in the modules list, and returns the activity it starts.
   */
  private static Activity openModule(ModulesGroupActivity modules, int position)
      throws Exception
  {
    final ListView list = SmartiesHost.modulesList(modules).getSmartListView().getListView();
    list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    return SmartiesHost.startNext();
  }

  /**
   * Waits for the list of the activity to show that many rows at least, and returns it.
   */
  private static ListView waitForRows(WrappedSmartListActivity activity, final int count)
      throws Exception
  {
    final ListView list = activity.getSmartListView().getListView();
    SmartiesHost.waitFor("the rows", 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return list.getAdapter() != null && list.getAdapter().getCount() >= count && list.getChildCount() >= Math.min(count, 3);
      }
    });
    return list;
  }

  private static String sentCountry(Intent intent)
  {
    assertEquals(IndicatorsListActivity.class.getName(), intent.getComponent().getClassName());
    final List<?> countries = (List<?>) intent.getSerializableExtra("COUNTRY");
    assertEquals(1, countries.size());
    return ((WorldBankCountry) countries.get(0)).name;
  }

  /**
   * Swipes a finger horizontally across the visible part of the row at that position.
   */
  private static void swipe(ListView list, int position, float fromX, float toX)
  {
    final View row = list.getChildAt(position - list.getFirstVisiblePosition());
    final float y = row.getTop() + (Math.min(row.getBottom(), list.getHeight()) - row.getTop()) / 2;
    final long time = SystemClock.uptimeMillis();
    list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, y, 0));
    list.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) / 3, y, 0));
    list.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * 2 / 3, y, 0));
    list.dispatchTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, toX, y, 0));
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
  }

}
