/*
 * Robolectric tests open the news feed from the modules list, wait until its four news rows are
 * laid out, then drive the rows, the options menu and the row's context menu, checking the
 * intents, toasts, dialogs and row view types that result. Each test starts from
 * SmartiesHost.setUp with the shared wallpaper bitmap cleared. openNewsFeed is the common entry
 * point, and contextMenu finds a command by its localized title. The second test breaks the HTTP
 * proxy for part of its run and restores it in a finally block.
 */
package com.talvovel.smarties.module.newsfeed;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.MenuItem;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvovel.smarties.ModulesGroupActivity;
import com.talvovel.smarties.R;
import com.talvovel.smarties.SmartiesHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The news feed module: the National Geographic news, their rows, the options menu and the row's
 * context menu.
 */
@RunWith(RobolectricTestRunner.class)
public final class NewsFeedTest
{

  /**
   * The position of the news feed in the modules list.
   */
  private static final int NEWS_FEED = 5;

  @Before
  public void setUp()
      throws Exception
  {
    SmartiesHost.setUp();
    // Wallpaper.bitmap is static and outlives a test; clearing it makes the wallpaper check read
    // only the bitmap set by this test.
    SmartiesHost.Wallpaper.bitmap = null;
  }

  /**
   * From the modules list, the news show with their title, description and photo resized to the
   * row, in the three alternating layouts, the news without a photo with the no-photo image; a tap
   * opens the news in the browser; the row's context menu shares, sends and sets the photo, with
   * the logo stamped at its bottom right corner, as wallpaper.
   */
  @Test
  public void newsFeed()
      throws Exception
  {
    final HeteroListActivity activity = openNewsFeed(SmartiesHost.launch());
    final ListView list = activity.getSmartListView().getListView();
    // openNewsFeed has already waited for four laid-out children, so getChildAt(0) through
    // getChildAt(3) are not null.
    final ImageView photo = (ImageView) list.getChildAt(0).findViewById(R.id.image);
    SmartiesHost.waitFor("the photo of the first news", 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        // The row's image only holds a BitmapDrawable once the downloaded photo is set, so this
        // waits for the download.
        return photo.getDrawable() instanceof BitmapDrawable;
      }
    });
    assertEquals("Rare Owl Spotted in a Mountain Forest", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
    assertEquals("Researchers photographed a small owl that had not been recorded in the valley for decades.",
        ((TextView) list.getChildAt(0).findViewById(R.id.description)).getText().toString().trim());
    assertEquals("Comet Visible to the Naked Eye This Week", ((TextView) list.getChildAt(3).findViewById(R.id.title)).getText().toString());
    // The 320x240 photo comes resized to fit the row's image
    final Bitmap bitmap = ((BitmapDrawable) photo.getDrawable()).getBitmap();
    assertEquals(photo.getHeight(), bitmap.getHeight());
    // A 4:3 bitmap scaled to the row's height, e.g. 75 high gives 75 * 4 / 3 = 100 wide.
    assertEquals(bitmap.getHeight() * 4 / 3, bitmap.getWidth());
    // assertLayouts also checks the count, so this asserts exactly four rows with the view types
    // 0, 1, 2 and 1 in that order.
    assertLayouts(list, 0, 1, 2, 1);
    // The fourth news has no photo; shows() tells which drawable resource was drawn.
    assertTrue(shows((ImageView) list.getChildAt(3).findViewById(R.id.image), "no_photo_75"));

    list.performItemClick(list.getChildAt(1), 1, 1);
    // The tap shows a toast before starting the browser, so both are checked.
    assertTrue(ShadowToast.showedToast(activity.getString(R.string.BasisList_toast_openBrowser)));
    final Intent browser = SmartiesHost.nextIntent();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("http://news.nationalgeographic.com/news/2010/01/100113-ancient-harbor-city.html", browser.getDataString());

    contextMenu(list, 1, R.string.share);
    final Intent chooser = SmartiesHost.nextIntent();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The share command wraps its ACTION_SEND intent in a chooser, carried as EXTRA_INTENT.
    final Intent share = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Article: Ancient Harbor Found Beneath City Streets http://news.nationalgeographic.com/news/2010/01/100113-ancient-harbor-city.html",
        share.getStringExtra(Intent.EXTRA_TEXT));
    contextMenu(list, 1, R.string.send);
    // The send command is also wrapped in a chooser; only the inner intent's extras are checked.
    final Intent send = (Intent) SmartiesHost.nextIntent().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(activity.getString(R.string.ImageDescriptionFeed_sendSubject), send.getStringExtra(Intent.EXTRA_SUBJECT));
    assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("this article, \"Ancient Harbor Found Beneath City Streets\""));

    contextMenu(list, 0, R.string.setAsWallpaper);
    assertTrue(ShadowToast.showedToast(activity.getString(R.string.ImageDescriptionFeed_toast_wallpaperStart)));
    // Setting the wallpaper ends asynchronously, and the success toast is its only signal here.
    SmartiesHost.waitFor("the wallpaper", 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return ShadowToast.showedToast(activity.getString(R.string.ImageDescriptionFeed_toast_wallpaperSuccess));
      }
    });
    final Bitmap wallpaper = SmartiesHost.Wallpaper.bitmap;
    // The logo's top-left corner sits 60 from the right and 50 from the bottom; for a 320x240
    // wallpaper the description must contain "at (260,190)".
    assertTrue(Shadows.shadowOf(wallpaper).getDescription().contains("national_geographic_logo at (" + (wallpaper.getWidth() - 60) + "," + (wallpaper.getHeight() - 40 - 10) + ")"));
  }

  /**
   * The menu's refresh goes past the cache, which "change view" does not: with the network gone,
   * the first fails, the other shows the compact rows, which come back at the next launch.
   */
  @Test
  public void refreshAndChangeView()
      throws Exception
  {
    final HeteroListActivity activity = openNewsFeed(SmartiesHost.launch());
    final String port = System.getProperty("http.proxyPort");
    // With the proxy port changed, requests that go to the network fail, while cached answers
    // still serve "change view".
    System.setProperty("http.proxyPort", "9");
    try
    {
      SmartiesHost.menu(activity, R.string.BasisList_menu_changeView);
      final ListView list = activity.getSmartListView().getListView();
      SmartiesHost.waitFor("the compact rows", 20000, new Callable<Boolean>()
      {
        public Boolean call()
        {
          // View type 3 is the compact row, as assertLayouts then checks for all four rows.
          return list.getAdapter().getItemViewType(0) == 3;
        }
      });
      assertLayouts(list, 3, 3, 3, 3);
      SmartiesHost.menu(activity, R.string.menu_refresh);
      SmartiesHost.waitFor("the error dialog", 20000, new Callable<Boolean>()
      {
        public Boolean call()
        {
          return ShadowAlertDialog.getLatestAlertDialog() != null;
        }
      });
      // The refresh skips the cache, so its failed request shows the unavailable-item dialog.
      assertEquals(activity.getString(R.string.unavailableItem), Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
    finally
    {
      // Restored even when an assertion fails, so later tests do not run with the changed proxy
      // port.
      System.setProperty("http.proxyPort", port);
    }
    activity.finish();
    // A fresh launch shows the compact rows again, so the chosen view outlives the activity.
    final HeteroListActivity again = openNewsFeed(SmartiesHost.launch());
    assertLayouts(again.getSmartListView().getListView(), 3, 3, 3, 3);
  }

  private static HeteroListActivity openNewsFeed(ModulesGroupActivity modules)
      throws Exception
  {
    final ListView modulesList = SmartiesHost.modulesList(modules).getSmartListView().getListView();
    // NEWS_FEED serves as both the position and the id of the clicked row.
    modulesList.performItemClick(modulesList.getAdapter().getView(NEWS_FEED, null, modulesList), NEWS_FEED, NEWS_FEED);
    final HeteroListActivity activity = (HeteroListActivity) SmartiesHost.startNext();
    final ListView list = activity.getSmartListView().getListView();
    SmartiesHost.waitFor("the news", 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        // The adapter can be null before the first load; waiting for four children too makes
        // callers' getChildAt calls valid.
        return list.getAdapter() != null && list.getAdapter().getCount() == 4 && list.getChildCount() == 4;
      }
    });
    return activity;
  }

  private static void assertLayouts(ListView list, int... viewTypes)
  {
    final ListAdapter adapter = list.getAdapter();
    // A count that differs from the number of expected types fails before any type is compared.
    assertEquals(viewTypes.length, adapter.getCount());
    for (int position = 0; position < viewTypes.length; position++)
    {
      assertEquals(viewTypes[position], adapter.getItemViewType(position));
    }
  }

  /**
   * Whether the image view draws the drawable resource of that name.
   */
  private static boolean shows(ImageView imageView, String drawableName)
  {
    // Robolectric's shadow bitmap records what was drawn onto it, including the names of drawable
    // resources, so the bitmap's size does not matter.
    final Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    imageView.getDrawable().draw(new Canvas(bitmap));
    return Shadows.shadowOf(bitmap).getDescription().contains(drawableName);
  }

  /**
   * Long-presses the row, then chooses the command of that title in its context menu.
   */
  private static void contextMenu(ListView list, int position, int titleId)
  {
    // The long press opens the context menu as an alert dialog, fetched just after as the latest
    // one.
    list.getChildAt(position).performLongClick();
    final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    final Adapter items = Shadows.shadowOf(dialog).getAdapter();
    for (int index = 0; index < items.getCount(); index++)
    {
      // Titles are compared with the string resolved from the resource id, so the match follows
      // the app's locale.
      if (((MenuItem) items.getItem(index)).getTitle().toString().equals(list.getContext().getString(titleId)) == true)
      {
        Shadows.shadowOf(dialog).clickOnItem(index);
        // Only the first item with that title is clicked.
        return;
      }
    }
    // Reached only when no menu item has that title.
    throw new AssertionError("No command " + list.getContext().getString(titleId));
  }

}
