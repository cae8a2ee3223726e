package com.talvovel.smarties.module.indicators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvovel.droid4me.app.WrappedSmartListActivity;
import com.talvovel.smarties.R;
import com.talvovel.smarties.SmartiesHost;
import com.talvovel.smarties.bo.WorldBankCountry;
import com.talvovel.smarties.bo.WorldBankInfoData;
import com.talvovel.smarties.service.WorldBankWs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The economic indicators module, from the modules screen, against the stand-in World Bank: pick
 * countries, pick an indicator, compare, view the chart.
 */
@RunWith(RobolectricTestRunner.class)
public final class IndicatorsTest
{

  /**
   * The URLs the app has asked for, in order.
   */
  private static final List<String> requested = Collections.synchronizedList(new ArrayList<String>());

  /**
   * Records the URLs the app asks for, then lets the JVM's proxy setting choose.
   */
  private static final class Recorder
      extends ProxySelector
  {

    /**
     * The selector of the JVM.
     */
    private final ProxySelector proxySelector = ProxySelector.getDefault();

    @Override
    public List<Proxy> select(URI uri)
    {
      requested.add(uri.toString());
      return proxySelector.select(uri);
    }

    @Override
    public void connectFailed(URI uri, SocketAddress address, IOException exception)
    {
      proxySelector.connectFailed(uri, address, exception);
    }

  }

  @Before
  public void setUp()
      throws Exception
  {
    SmartiesHost.setUp();
    if (ProxySelector.getDefault() instanceof Recorder == false)
    {
      ProxySelector.setDefault(new Recorder());
    }
    requested.clear();
  }

  /**
   * Pick countries: the region's countries with flag, name and capital, not Brazil; a tap opens
   * the indicators of that country.
   */
  @Test
  public void pickCountries()
      throws Exception
  {
    final ListView list = countries().getSmartListView().getListView();
    assertEquals(Arrays.asList("Poland", "Romania", "Turkey"), labels(list));
    final String[] capitals = { "Warsaw", "Bucharest", "Ankara" };
    for (int position = 0; position < 3; position++)
    {
      assertEquals(capitals[position], ((TextView) row(list, position).findViewById(R.id.itemDescription)).getText().toString());
      final ImageView flag = (ImageView) row(list, position).findViewById(R.id.flagView);
      waitForBitmap(flag);
      assertEquals(48, bitmap(flag).getWidth());
    }
    tap(list, 1);
    assertEquals(Arrays.asList("ROU"), ids(SmartiesHost.startNext().getIntent()));
  }

  /**
   * The selection mode shows check marks and the Compare and Cancel buttons; Compare with nothing
   * checked only shows a toast; Compare sends the checked countries and leaves the mode; Cancel
   * leaves it too, so that a tap sends its country again; a row's "select country" sends its
   * country alone and leaves the mode.
   */
  @Test
  public void selectionMode()
      throws Exception
  {
    final CountriesListActivity countries = countries();
    final ListView list = countries.getSmartListView().getListView();
    final View footer = (View) countries.findViewById(R.id.compare).getParent();
    assertEquals(View.GONE, footer.getVisibility());
    menu(countries, R.string.Indicators_menu_selectionMode);
    assertEquals(View.VISIBLE, footer.getVisibility());
    assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.countrySelection).getVisibility());

    countries.findViewById(R.id.compare).performClick();
    assertEquals("Select at least one country.", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

    tap(list, 0);
    tap(list, 2);
    assertEquals(R.drawable.btn_check_buttonless_on, checkMark(list, 0));
    assertEquals(R.drawable.btn_check_buttonless_off, checkMark(list, 1));
    assertEquals(R.drawable.btn_check_buttonless_on, checkMark(list, 2));
    countries.findViewById(R.id.compare).performClick();
    assertEquals(Arrays.asList("POL", "TUR"), ids(SmartiesHost.startNext().getIntent()));
    assertEquals(View.GONE, footer.getVisibility());

    menu(countries, R.string.Indicators_menu_selectionMode);
    tap(list, 1);
    countries.findViewById(R.id.cancel).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals(View.GONE, footer.getVisibility());
    assertEquals(View.GONE, row(list, 1).findViewById(R.id.countrySelection).getVisibility());
    tap(list, 1);
    assertEquals(Arrays.asList("ROU"), ids(SmartiesHost.startNext().getIntent()));

    menu(countries, R.string.Indicators_menu_selectionMode);
    list.showContextMenuForChild(row(list, 2));
    ShadowLooper.idleMainLooper();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    ShadowLooper.idleMainLooper();
    assertEquals(Arrays.asList("TUR"), ids(SmartiesHost.startNext().getIntent()));
    assertEquals(View.GONE, footer.getVisibility());
    assertEquals(ListView.CHOICE_MODE_NONE, list.getChoiceMode());
  }

  /**
   * Pick an indicator: the country's flag and name head the topics, in the service's order with
   * their counts, four indicators under the first and one under each other, those without a topic
   * last; "more" shows five more of its topic and goes once they all show; the next country's
   * indicators show as at first, and a tap opens the chart of one for that country.
   */
  @Test
  public void pickIndicator()
      throws Exception
  {
    final ListView countries = countries().getSmartListView().getListView();
    tap(countries, 0);
    final IndicatorsListActivity indicators = waitForRows((IndicatorsListActivity) SmartiesHost.startNext());
    final Gallery gallery = (Gallery) indicators.findViewById(R.id.galleryCountry);
    waitForBitmap((ImageView) gallery.getChildAt(0));
    assertEquals(Arrays.asList("POL"), ids(gallery));
    assertEquals("Poland", ((TextView) indicators.findViewById(R.id.country)).getText().toString());
    final ListView list = indicators.getSmartListView().getListView();
    final List<String> rows = Arrays.asList("Economy and Growth (10 indicators)", "GDP (current US$)", "GDP per capita (current US$)", "GNI (current US$)",
        "GNI per capita, Atlas method (current US$)", "More…", "Health (2 indicators)", "Life expectancy at birth, total (years)", "More…",
        "Other indicators (2 indicators)", "Population, total", "More…");
    assertEquals(rows, labels(list));
    assertEquals("World Development Indicators", ((TextView) row(list, 1).findViewById(R.id.description)).getText().toString());
    tap(list, 5);
    waitForLabel(list, 10, "More…");
    assertEquals(Arrays.asList("Agriculture, value added (% of GDP)", "More…", "Health (2 indicators)"), labels(list).subList(9, 12));
    tap(list, 10);
    waitForLabel(list, 10, "Industry, value added (% of GDP)");
    assertEquals(Arrays.asList("Health (2 indicators)", "Life expectancy at birth, total (years)", "More…"), labels(list).subList(11, 14));
    tap(list, 13);
    waitForLabel(list, 13, "Mortality rate, under-5 (per 1,000)");
    assertEquals("Other indicators (2 indicators)", labels(list).get(14));

    indicators.finish();
    tap(countries, 1);
    final ListView next = waitForRows((IndicatorsListActivity) SmartiesHost.startNext()).getSmartListView().getListView();
    assertEquals(rows, labels(next));
    tap(next, 7);
    final Intent intent = SmartiesHost.startNext().getIntent();
    assertEquals(ViewIndicatorActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals(Arrays.asList("ROU"), ids(intent));
  }

  /**
   * Compare: the menu opens the countries to pick from, without those compared already, and those
   * picked join the flags. A long press on a flag removes its country; the countries stay so through
   * a "more", and removing the last one closes the screen.
   */
  @Test
  public void compare()
      throws Exception
  {
    final IndicatorsListActivity indicators = indicators(0);
    menu(indicators, R.string.Indicators_menu_compareWith);
    final CountriesListActivity picker = waitForRows((CountriesListActivity) SmartiesHost.startNext());
    assertEquals(Intent.ACTION_PICK, picker.getIntent().getAction());
    final ListView list = picker.getSmartListView().getListView();
    assertEquals(Arrays.asList("Romania", "Turkey"), labels(list));
    menu(picker, R.string.Indicators_menu_selectionMode);
    tap(list, 0);
    tap(list, 1);
    picker.findViewById(R.id.compare).performClick();
    assertTrue(picker.isFinishing());
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    shadowOf(indicators).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    final Gallery gallery = (Gallery) indicators.findViewById(R.id.galleryCountry);
    ShadowLooper.idleMainLooper();
    assertEquals(3, gallery.getChildCount());
    assertEquals(Arrays.asList("POL", "ROU", "TUR"), ids(gallery));

    longPress(gallery, 1);
    assertEquals("Removed Romania !", ShadowToast.getTextOfLatestToast());
    assertEquals(Arrays.asList("POL", "TUR"), ids(gallery));
    final ListView rows = indicators.getSmartListView().getListView();
    tap(rows, 5);
    waitForLabel(rows, 10, "More…");
    assertEquals(Arrays.asList("POL", "TUR"), ids(gallery));
    tap(rows, 1);
    assertEquals(Arrays.asList("POL", "TUR"), ids(SmartiesHost.startNext().getIntent()));
    longPress(gallery, 0);
    assertFalse(indicators.isFinishing());
    longPress(gallery, 0);
    assertTrue(indicators.isFinishing());
  }

  /**
   * View the chart: the loading dialog shows while each country's 1980-2008 series is fetched,
   * then the charts4j line chart of the countries, at the size of the screen.
   */
  @Test
  public void viewChart()
      throws Exception
  {
    final CountriesListActivity countries = countries();
    menu(countries, R.string.Indicators_menu_selectionMode);
    tap(countries.getSmartListView().getListView(), 0);
    tap(countries.getSmartListView().getListView(), 2);
    countries.findViewById(R.id.compare).performClick();
    tap(waitForRows((IndicatorsListActivity) SmartiesHost.startNext()).getSmartListView().getListView(), 1);
    final ViewIndicatorActivity chart = (ViewIndicatorActivity) SmartiesHost.startNext();
    final ImageView image = chartImage(chart);
    assertSame(chart.pDialog, ShadowDialog.getLatestDialog());
    assertFalse(chart.pDialog.isShowing());
    for (String country : new String[] { "POL", "TUR" })
    {
      assertEquals("1980:2008", asked("http://open.worldbank.org/countries/" + country + "/indicators/NY.GDP.MKTP.CD?").getQueryParameter("date"));
    }
    final Uri url = asked("http://chart.apis.google.com/chart?");
    assertEquals("lc", url.getQueryParameter("cht"));
    assertEquals("GDP (current US$)", url.getQueryParameter("chtt"));
    assertEquals("Poland|Turkey", url.getQueryParameter("chdl"));
    // Each line is a percentage of its own country's maximum, and so are the y labels
    assertTrue(url.getQueryParameter("chxl").startsWith("0:|0%|25%|50%|75%|100%|1:|"));
    assertTrue(url.getQueryParameter("chxl").endsWith("|1:|1980|||||1985|||||1990|||||1995|||||2000|||||2005|||"));
    assertEquals(2 + 29 * 2 + 1 + 29 * 2, url.getQueryParameter("chd").length());
    assertEquals(image.getWidth() + "x" + image.getHeight(), url.getQueryParameter("chs"));
    assertEquals(image.getWidth(), bitmap(image).getWidth());
    assertEquals(image.getHeight(), bitmap(image).getHeight());
    assertEquals(ImageView.ScaleType.FIT_XY, image.getScaleType());
  }

  /**
   * The chart's values are percentages of the country's maximum: a year the series lacks carries
   * the year before's percentage, not its raw value (which, over 100, leaves a gap); the same
   * chart viewed again shows the same series, in the same order, hence the same image.
   */
  @Test
  public void chartValues()
      throws Exception
  {
    final ListView list = indicators(0).getSmartListView().getListView();
    tap(list, 10);
    final Activity chart = SmartiesHost.startNext();
    final ImageView image = chartImage(chart);
    final String data = asked("http://chart.apis.google.com/chart?").getQueryParameter("chd");
    final List<String> values = new ArrayList<String>();
    for (int index = 2; index < data.length(); index += 2)
    {
      values.add(data.substring(index, index + 2));
    }
    // 1980 to 2008, two characters each: ".." is 100, "__" a gap; 1982, 1991 and 2003 are missing
    assertEquals(29, values.size());
    assertEquals("..", values.get(28));
    assertFalse(values.contains("__"));
    assertEquals(values.get(1), values.get(2));
    assertEquals(values.get(10), values.get(11));
    assertEquals(values.get(22), values.get(23));

    chart.finish();
    tap(list, 10);
    assertSame(bitmap(image), bitmap(chartImage(SmartiesHost.startNext())));
  }

  /**
   * Asked for other years than the chart's, the service gives those years, newest first.
   */
  @Test
  public void statsOfOtherYears()
      throws Exception
  {
    final WorldBankWs.WorldBankIndicatorParameters parameters = new WorldBankWs.WorldBankIndicatorParameters();
    parameters.country = "TUR";
    parameters.code = "NY.GDP.MKTP.CD";
    parameters.minYear = 2005;
    parameters.maxYear = 2010;
    final List<String> years = new ArrayList<String>();
    for (WorldBankInfoData data : WorldBankWs.getInstance().getStats(parameters))
    {
      years.add(data.year);
    }
    assertEquals(Arrays.asList("2010", "2009", "2008", "2007", "2006", "2005"), years);
  }

  /**
   * Launches the app, opens the economic indicators module and waits for its countries.
   */
  private static CountriesListActivity countries()
      throws Exception
  {
    final ListView modules = SmartiesHost.modulesList(SmartiesHost.launch()).getSmartListView().getListView();
    tap(modules, labels(modules).indexOf("Economic indicators"));
    return waitForRows((CountriesListActivity) SmartiesHost.startNext());
  }

  /**
   * Opens the indicators of the country at that position.
   */
  private static IndicatorsListActivity indicators(int position)
      throws Exception
  {
    tap(countries().getSmartListView().getListView(), position);
    return waitForRows((IndicatorsListActivity) SmartiesHost.startNext());
  }

  /**
   * The image of a chart screen, once the chart shows.
   */
  private static ImageView chartImage(Activity chart)
      throws Exception
  {
    return waitForBitmap((ImageView) ((ViewGroup) chart.findViewById(android.R.id.content)).getChildAt(0));
  }

  private static <T extends WrappedSmartListActivity> T waitForRows(T activity)
      throws Exception
  {
    final ListView list = activity.getSmartListView().getListView();
    SmartiesHost.waitFor("the rows of " + activity, 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return list.getChildCount() > 0;
      }
    });
    return activity;
  }

  /**
   * Chooses the command of that title in the options menu.
   */
  private static void menu(Activity activity, int titleId)
  {
    SmartiesHost.menu(activity, titleId);
    ShadowLooper.idleMainLooper();
  }

  private static void tap(ListView list, int position)
  {
    list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
    ShadowLooper.idleMainLooper();
  }

  private static void longPress(Gallery gallery, int position)
  {
    gallery.getOnItemLongClickListener().onItemLongClick(gallery, gallery.getChildAt(position), position, gallery.getItemIdAtPosition(position));
    ShadowLooper.idleMainLooper();
  }

  /**
   * The row shown at that position, or one made for it when it is not shown.
   */
  private static View row(ListView list, int position)
  {
    final View row = list.getChildAt(position - list.getFirstVisiblePosition());
    return row != null && position <= list.getLastVisiblePosition() ? row : list.getAdapter().getView(position, null, list);
  }

  /**
   * The first text of each row.
   */
  private static List<String> labels(ListView list)
  {
    final List<String> labels = new ArrayList<String>();
    for (int position = 0; position < list.getAdapter().getCount(); position++)
    {
      labels.add(label(row(list, position)));
    }
    return labels;
  }

  private static String label(View view)
  {
    if (view instanceof TextView)
    {
      return ((TextView) view).getText().toString();
    }
    for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index++)
    {
      final String label = label(((ViewGroup) view).getChildAt(index));
      if (label != null)
      {
        return label;
      }
    }
    return null;
  }

  private static void waitForLabel(final ListView list, final int position, final String label)
      throws Exception
  {
    SmartiesHost.waitFor(label + " at " + position, 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return position < list.getAdapter().getCount() && label.equals(label(row(list, position)));
      }
    });
  }

  /**
   * The last URL asked for that starts so.
   */
  private static Uri asked(String start)
  {
    Uri asked = null;
    for (String url : requested)
    {
      asked = url.startsWith(start) == true ? Uri.parse(url) : asked;
    }
    return asked;
  }

  /**
   * The ids of the countries an intent carries.
   */
  @SuppressWarnings("unchecked")
  private static List<String> ids(Intent intent)
  {
    final List<String> ids = new ArrayList<String>();
    for (WorldBankCountry country : (List<WorldBankCountry>) intent.getSerializableExtra("COUNTRY"))
    {
      ids.add(country.id);
    }
    return ids;
  }

  /**
   * The ids of the countries whose flags a gallery holds.
   */
  private static List<String> ids(Gallery gallery)
  {
    final List<String> ids = new ArrayList<String>();
    for (int position = 0; position < gallery.getAdapter().getCount(); position++)
    {
      ids.add(((WorldBankCountry) gallery.getAdapter().getItem(position)).id);
    }
    return ids;
  }

  private static int checkMark(ListView list, int position)
  {
    return shadowOf(((ImageView) row(list, position).findViewById(R.id.countrySelection)).getDrawable()).getCreatedFromResId();
  }

  /**
   * The bitmap an image view shows once downloaded, or null while it shows none or the loading
   * image.
   */
  private static Bitmap bitmap(ImageView view)
  {
    Drawable drawable = view.getDrawable();
    if (drawable instanceof TransitionDrawable)
    {
      drawable = ((TransitionDrawable) drawable).getDrawable(1);
    }
    return drawable instanceof BitmapDrawable && shadowOf(drawable).getCreatedFromResId() == -1 ? ((BitmapDrawable) drawable).getBitmap() : null;
  }

  private static ImageView waitForBitmap(final ImageView view)
      throws Exception
  {
    SmartiesHost.waitFor("an image", 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return bitmap(view) != null;
      }
    });
    return view;
  }

}
