package com.talvovel.smarties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvovel.droid4me.ext.widget.SmartGallery;
import com.talvovel.smarties.bo.ModuleDescription;
import com.talvovel.smarties.module.gallery.GalleryActivity;
import com.talvovel.smarties.module.headlines.HeadlinesActivity;
import com.talvovel.smarties.module.indicators.CountriesListActivity;
import com.talvovel.smarties.module.map.VenuesGroupActivity;
import com.talvovel.smarties.module.newsfeed.HeteroListActivity;
import com.talvovel.smarties.module.newsfeed.PhotoGalleryListActivity;
import com.talvovel.smarties.module.notification.DataStreamingActivity;
import com.talvovel.smarties.module.notification.MessagingNotificationActivity;
import com.talvovel.smarties.module.theme.ThemeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The modules screen: its list, its gallery of description pages, its options menu, and the theme
 * module it opens.
 */
@RunWith(RobolectricTestRunner.class)
public final class ModulesTest
{

  /**
   * The entry activity of each module, in the order of ModuleDescription.getModules.
   */
  private static final Class<?>[] ENTRY_ACTIVITIES = { PhotoGalleryListActivity.class, GalleryActivity.class, VenuesGroupActivity.class,
      HeadlinesActivity.class, CountriesListActivity.class, HeteroListActivity.class, DataStreamingActivity.class, MessagingNotificationActivity.class,
      ThemeActivity.class };

  /**
   * Records the activities the app starts.
   */
  private ShadowApplication application;

  @Before
  public void setUp()
      throws Exception
  {
    SmartiesHost.setUp();
    application = Shadows.shadowOf(RuntimeEnvironment.getApplication());
  }

  /**
   * The list shows the nine modules in order, with their icon, title and description, and a tap on
   * each row opens the entry activity of its module.
   */
  @Test
  public void list()
      throws Exception
  {
    final ModulesGroupActivity modules = SmartiesHost.launch();
    final ListView list = SmartiesHost.modulesList(modules).getSmartListView().getListView();
    final List<ModuleDescription> descriptions = ModuleDescription.getModules(modules);
    assertEquals(9, list.getAdapter().getCount());
    for (int position = 0; position < 9; position++)
    {
      final View row = list.getAdapter().getView(position, null, list);
      assertEquals(descriptions.get(position).title, ((TextView) row.findViewById(R.id.title)).getText().toString());
      assertEquals(descriptions.get(position).description, ((TextView) row.findViewById(R.id.description)).getText().toString());
      assertEquals(descriptions.get(position).iconResourceId,
          Shadows.shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
      list.performItemClick(row, position, position);
      assertEquals(ENTRY_ACTIVITIES[position].getName(), application.getNextStartedActivity().getComponent().getClassName());
    }
  }

  /**
   * The gallery button shows one description page per module, with its icon, title and description
   * page, instead of the list; a page's right and left buttons move the gallery one page on and
   * back, the buttons of the first and last pages which lead nowhere are hidden; run opens the
   * module; the list button brings the list back.
   */
  @Test
  public void gallery()
      throws Exception
  {
    final ModulesGroupActivity modules = SmartiesHost.launch();
    final View list = SmartiesHost.modulesList(modules).getWindow().getDecorView();
    final SmartGallery gallery = (SmartGallery) modules.getFrameLayout().getChildAt(0);
    assertEquals(View.GONE, gallery.getVisibility());
    modules.findViewById(R.id.gallery).performClick();
    assertEquals(View.VISIBLE, gallery.getVisibility());
    assertEquals(View.GONE, list.getVisibility());
    assertEquals(9, gallery.getAdapter().getCount());
    final List<ModuleDescription> descriptions = ModuleDescription.getModules(modules);
    for (int position = 0; position < 9; position++)
    {
      // The page holds the window of its activity, which a search from outside does not enter
      final View page = ((ViewGroup) gallery.getAdapter().getView(position, null, gallery)).getChildAt(1);
      final String title = descriptions.get(position).title;
      SmartiesHost.waitFor("the page " + position, 20000, new Callable<Boolean>()
      {
        public Boolean call()
        {
          return title.equals(((TextView) page.findViewById(R.id.title)).getText().toString());
        }
      });
      assertEquals(descriptions.get(position).iconResourceId,
          Shadows.shadowOf(((ImageView) page.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
      assertTrue(Shadows.shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("<h2>" + title + "</h2>"));
    }
    assertEquals(View.INVISIBLE, page(modules, 0).findViewById(R.id.leftButton).getVisibility());
    assertEquals(View.INVISIBLE, page(modules, 8).findViewById(R.id.rightButton).getVisibility());

    assertEquals(0, gallery.getSelectedItemPosition());
    page(modules, 0).findViewById(R.id.rightButton).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals(1, gallery.getSelectedItemPosition());
    page(modules, 1).findViewById(R.id.leftButton).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals(0, gallery.getSelectedItemPosition());

    page(modules, 3).findViewById(R.id.run).performClick();
    assertEquals(HeadlinesActivity.class.getName(), application.getNextStartedActivity().getComponent().getClassName());

    modules.findViewById(R.id.list).performClick();
    assertEquals(View.VISIBLE, list.getVisibility());
    assertEquals(View.GONE, gallery.getVisibility());
  }

  /**
   * The options menu: Settings, Send with the store link of the package and the vendor's link,
   * Contact us to the vendor's address, and About with the name and the version.
   */
  @Test
  public void optionsMenu()
      throws Exception
  {
    final ModulesGroupActivity modules = SmartiesHost.launch();
    final Menu menu = new RoboMenu(modules);
    modules.onCreateOptionsMenu(menu);
    modules.onPrepareOptionsMenu(menu);
    final List<String> titles = new ArrayList<String>();
    for (int index = 0; index < menu.size(); index++)
    {
      titles.add(menu.getItem(index).getTitle().toString());
    }
    assertEquals(Arrays.asList("Settings", "Tell a friend", "Contact us", "About"), titles);

    select(modules, menu, 0);
    assertEquals(SettingsActivity.class.getName(), application.getNextStartedActivity().getComponent().getClassName());

    select(modules, menu, 1);
    final Intent send = application.getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("message/rfc822", send.getType());
    assertEquals(modules.getString(R.string.Modules_sendSubject), send.getStringExtra(Intent.EXTRA_SUBJECT));
    final Spanned body = (Spanned) send.getCharSequenceExtra(Intent.EXTRA_TEXT);
    final List<String> links = new ArrayList<String>();
    for (URLSpan span : body.getSpans(0, body.length(), URLSpan.class))
    {
      links.add(span.getURL());
    }
    assertEquals(Arrays.asList("http://market.android.com/search?q=pname:com.talvovel.smarties", "http://www.vendor.example"), links);
    assertTrue(body.toString().contains("http://market.android.com/search?q=pname:com.talvovel.smarties"));

    select(modules, menu, 2);
    final Intent contact = application.getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, contact.getAction());
    assertEquals(Arrays.asList("contact@vendor.example"), Arrays.asList(contact.getStringArrayExtra(Intent.EXTRA_EMAIL)));

    select(modules, menu, 3);
    final AboutActivity about = (AboutActivity) SmartiesHost.startNext();
    SmartiesHost.waitFor("the about screen", 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return ((TextView) about.findViewById(R.id.textInformations)).getText().length() > 0;
      }
    });
    assertEquals("Smarties", ((TextView) about.findViewById(R.id.title)).getText().toString());
    assertEquals("1.0", ((TextView) about.findViewById(R.id.textInformations)).getText().toString());
    assertEquals(about.getString(R.string.applicationDescription), ((TextView) about.findViewById(R.id.description)).getText().toString());
  }

  /**
   * The theme module, opened from the list, shows the planets in its spinner and its list, on the
   * theme's background, the spinner and the list drawn with the theme's drawables.
   */
  @Test
  public void theme()
      throws Exception
  {
    final ModulesGroupActivity modules = SmartiesHost.launch();
    final ListView list = SmartiesHost.modulesList(modules).getSmartListView().getListView();
    list.performItemClick(list.getAdapter().getView(8, null, list), 8, 8);
    final ThemeActivity theme = (ThemeActivity) SmartiesHost.startNext();
    final Spinner spinner = (Spinner) theme.findViewById(R.id.spinTheme);
    final ListView planets = (ListView) theme.findViewById(R.id.listTheme);
    SmartiesHost.waitFor("the planets", 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return spinner.getAdapter() != null && planets.getAdapter() != null;
      }
    });
    final List<String> expected = Arrays.asList("Mercury", "Venus", "Earth", "Mars", "Jupiter", "Saturn", "Uranus", "Neptune");
    assertEquals(expected, items(spinner.getAdapter()));
    assertEquals(expected, items(planets.getAdapter()));

    assertEquals(R.drawable.theme_background, Shadows.shadowOf(theme.getWindow().getDecorView().getBackground()).getCreatedFromResId());
    assertEquals(R.drawable.theme_btn_dropdown, Shadows.shadowOf(spinner.getBackground()).getCreatedFromResId());
    spinner.setPressed(true);
    assertEquals(R.drawable.theme_btn_dropdown_pressed, Shadows.shadowOf(spinner.getBackground().getCurrent()).getCreatedFromResId());
    assertEquals(R.drawable.theme_list_selector_background, Shadows.shadowOf(planets.getSelector()).getCreatedFromResId());
    assertEquals(R.drawable.theme_divider, Shadows.shadowOf(planets.getDivider()).getCreatedFromResId());
  }

  /**
   * The activity of a page of the gallery.
   */
  private static ModuleDescriptionActivity page(ModulesGroupActivity modules, int position)
  {
    return (ModuleDescriptionActivity) modules.getLocalActivityManager().getActivity("ModuleDescriptionActivity" + position);
  }

  /**
   * Selects the menu item of that index, as a tap does.
   */
  private static void select(ModulesGroupActivity modules, Menu menu, int index)
  {
    final MenuItem item = menu.getItem(index);
    assertTrue(item.isEnabled());
    modules.onOptionsItemSelected(item);
  }

  /**
   * The items of an adapter, as strings.
   */
  private static List<String> items(Adapter adapter)
  {
    final List<String> items = new ArrayList<String>();
    for (int position = 0; position < adapter.getCount(); position++)
    {
      items.add(adapter.getItem(position).toString());
    }
    return items;
  }

}
