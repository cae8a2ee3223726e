package com.talvovel.smarties.module.newsfeed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talvovel.droid4me.ext.widget.SmartGallery;
import com.talvovel.droid4me.framework.DetailsProvider;
import com.talvovel.smarties.R;
import com.talvovel.smarties.SmartiesHost;
import com.talvovel.smarties.bo.ImageDescriptionFeed;
import com.talvovel.smarties.module.gallery.CoverFlowActivity;
import com.talvovel.smarties.module.gallery.PhotoGalleryActivity;
import com.talvovel.smarties.service.NationalGeographicWs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The photo contest module: the strip of the 2009 galleries, a gallery's photos, "more from 2008", a
 * photo with its caption, and the shortcuts to the full-screen gallery and the cover flow.
 */
@RunWith(RobolectricTestRunner.class)
public final class PhotoContestTest
{

  @Before
  public void setUp()
      throws Exception
  {
    SmartiesHost.setUp();
    SmartiesHost.Wallpaper.bitmap = null;
  }

  /**
   * From the modules list, the strip shows the first photo of each 2009 gallery, and a tap on each
   * thumbnail shows its gallery's title and photos, credited after "Photo and caption by " wherever
   * that stands; "more from 2008" adds 2008's gallery; a tap on a photo shows it with its title and
   * caption.
   */
  @Test
  public void photoContest()
      throws Exception
  {
    final PhotoGalleryListActivity activity = openContest();
    final SmartGallery strip = (SmartGallery) activity.findViewById(R.id.gallery);
    assertEquals(4, strip.getAdapter().getCount());
    SmartiesHost.waitFor("the thumbnails", 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        // The loading and no-photo images are bitmaps of resources, a photo is not
        for (int index = 0; index < strip.getChildCount(); index++)
        {
          if (((ImageView) strip.getChildAt(index)).getDrawable() instanceof BitmapDrawable == true)
          {
            return false;
          }
        }
        return strip.getChildCount() == 4;
      }
    });

    final List<String> contests = new ArrayList<String>();
    contests.add(rows(activity).get(0));
    for (int position = 1; position < 4; position++)
    {
      contests.add(showContest(activity, position).get(0));
    }
    assertEquals(new HashSet<String>(Arrays.asList("Forests and Rivers - 2009", "Wildlife at Dawn - 2009", "Faces of the Market - 2009", "City Lights - 2009")),
        new HashSet<String>(contests));
    if (contests.indexOf("City Lights - 2009") != 3)
    {
      showContest(activity, contests.indexOf("City Lights - 2009"));
    }
    assertEquals(Arrays.asList("City Lights - 2009", "Diego Alvarez", "Hana Sato", "Omar Haddad", "Marta Silva", "More from 2008"), rows(activity));

    tapRow(activity, 5);
    SmartiesHost.waitFor("2008's gallery", 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return rows(activity).size() == 9;
      }
    });
    assertTrue(Arrays.asList("Desert Colours - 2008", "Festival Days - 2008").contains(rows(activity).get(5)));

    tapRow(activity, 4);
    final ImageDescriptionFeedActivity photo = (ImageDescriptionFeedActivity) SmartiesHost.startNext();
    waitForCaption(photo, "Marta Silva");
    assertEquals("The old port glows as the sun sets behind the cranes.", caption(photo, R.id.description));
    assertEquals(3, ((SmartGallery) photo.findViewById(R.id.gallery)).getSelectedItemPosition());
  }

  /**
   * The 2008 page names its themes again below their galleries: each gallery stays under its own
   * theme's heading.
   */
  @Test
  public void themesNamedAgain()
      throws Exception
  {
    final Map<String, List<NationalGeographicWs.ContestGallery>> themes = NationalGeographicWs.getInstance().getContestGalleries(false, 2008);
    assertEquals(2, themes.size());
    assertEquals("Desert Colours", themes.get("Nature").get(0).title);
    assertEquals("Festival Days", themes.get("People").get(0).title);
  }

  /**
   * The photo's screen shares the photo and sets it as wallpaper with its buttons, shows the title
   * and caption of the photo it moves to, and opens the full-screen gallery and the cover flow at
   * that photo from its menu; a photo the gallery no longer holds opens it on its first photo.
   */
  @Test
  public void photoWithCaption()
      throws Exception
  {
    final PhotoGalleryListActivity activity = openContest();
    final ImageDescriptionFeed second = photo(activity, 2);
    final ImageDescriptionFeed third = photo(activity, 3);
    tapRow(activity, 2);
    final ImageDescriptionFeedActivity photo = (ImageDescriptionFeedActivity) SmartiesHost.startNext();
    waitForCaption(photo, second.title);
    assertEquals(Html.fromHtml(second.description).toString(), caption(photo, R.id.description));

    photo.findViewById(R.id.share).performClick();
    assertEquals("Photo: " + second.title + " " + second.imageUrl, ((Intent) SmartiesHost.nextIntent().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    photo.findViewById(R.id.wallpaper).performClick();
    SmartiesHost.waitFor("the wallpaper", 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return ShadowToast.showedToast(activity.getString(R.string.ImageDescriptionFeed_toast_wallpaperSuccess));
      }
    });
    assertNotNull(SmartiesHost.Wallpaper.bitmap);

    ((SmartGallery) photo.findViewById(R.id.gallery)).setSelection(2);
    waitForCaption(photo, third.title);
    assertEquals(Html.fromHtml(third.description).toString(), caption(photo, R.id.description));
    SmartiesHost.menu(photo, R.string.ImageDescriptionFeed_menu_gallery);
    assertOpens(PhotoGalleryActivity.class, 2, third);
    SmartiesHost.menu(photo, R.string.ImageDescriptionFeed_menu_coverFlow);
    assertOpens(CoverFlowActivity.class, 2, third);

    // A photo which the gallery no longer holds opens it on its first photo
    final ImageDescriptionFeedActivity gone = Robolectric.buildActivity(ImageDescriptionFeedActivity.class, new Intent(photo.getIntent()).putExtra(
        "imageDescriptionFeed", new ImageDescriptionFeed("http://ngm.nationalgeographic.com/gone.jpg", "Gone", ""))).setup().get();
    waitForCaption(gone, photo(activity, 1).title);
    assertEquals(0, ((SmartGallery) gone.findViewById(R.id.gallery)).getSelectedItemPosition());
  }

  /**
   * A long press on a thumbnail opens the cover flow on that gallery's photos; a photo row swiped
   * from left to right opens the full-screen gallery at that photo, from right to left the cover
   * flow.
   */
  @Test
  public void shortcuts()
      throws Exception
  {
    final PhotoGalleryListActivity activity = openContest();
    final SmartGallery strip = (SmartGallery) activity.findViewById(R.id.gallery);
    longPress(strip, strip.getChildAt(1 - strip.getFirstVisiblePosition()));
    final Intent coverFlow = SmartiesHost.nextIntent();
    showContest(activity, 1);
    assertEquals(CoverFlowActivity.class.getName(), coverFlow.getComponent().getClassName());
    // The rows are the gallery's title, its photos and "more"
    assertEquals(rows(activity).size() - 2, feeds(coverFlow).size());
    for (int index = 0; index < feeds(coverFlow).size(); index++)
    {
      assertEquals(photo(activity, index + 1).imageUrl, feeds(coverFlow).get(index).imageUrl);
    }

    swipe(activity, 2, true);
    assertOpens(PhotoGalleryActivity.class, 1, photo(activity, 2));
    swipe(activity, 2, false);
    assertOpens(CoverFlowActivity.class, 1, photo(activity, 2));
  }

  /**
   * Opens the photo contest from the modules list, and returns it once it shows its first gallery.
   */
  public static PhotoGalleryListActivity openContest()
      throws Exception
  {
    final ListView modules = SmartiesHost.modulesList(SmartiesHost.launch()).getSmartListView().getListView();
    modules.performItemClick(modules.getAdapter().getView(0, null, modules), 0, 0);
    final PhotoGalleryListActivity activity = (PhotoGalleryListActivity) SmartiesHost.startNext();
    final SmartGallery strip = (SmartGallery) activity.findViewById(R.id.gallery);
    SmartiesHost.waitFor("the contest", 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        final List<String> rows = rows(activity);
        return strip.getAdapter() != null && rows.size() > 0 && rows.get(rows.size() - 1).equals("More from 2008");
      }
    });
    return activity;
  }

  /**
   * Taps the thumbnail of another gallery than the one shown, and returns the rows once they show
   * it.
   */
  private static List<String> showContest(final PhotoGalleryListActivity activity, int position)
      throws Exception
  {
    final String shown = rows(activity).get(0);
    ((SmartGallery) activity.findViewById(R.id.gallery)).performItemClick(null, position, position);
    SmartiesHost.waitFor("another gallery", 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return rows(activity).get(0).equals(shown) == false;
      }
    });
    return rows(activity);
  }

  /**
   * The text of each row of the list: a gallery's title, a photo's title, or "more".
   */
  private static List<String> rows(PhotoGalleryListActivity activity)
  {
    final List<String> rows = new ArrayList<String>();
    final ListAdapter adapter = activity.getSmartListView().getListView().getAdapter();
    for (int position = 0; adapter != null && position < adapter.getCount(); position++)
    {
      final Object businessObject = ((DetailsProvider.BusinessViewWrapper<?>) adapter.getItem(position)).getBusinessObject();
      rows.add(businessObject instanceof ImageDescriptionFeed ? ((ImageDescriptionFeed) businessObject).title : (String) businessObject);
    }
    return rows;
  }

  private static ImageDescriptionFeed photo(PhotoGalleryListActivity activity, int position)
  {
    final ListAdapter adapter = activity.getSmartListView().getListView().getAdapter();
    return (ImageDescriptionFeed) ((DetailsProvider.BusinessViewWrapper<?>) adapter.getItem(position)).getBusinessObject();
  }

  private static void tapRow(PhotoGalleryListActivity activity, int position)
  {
    final ListView list = activity.getSmartListView().getListView();
    list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
  }

  /**
   * Presses the child of the view and holds it long enough.
   */
  private static void longPress(View view, View child)
  {
    final float x = child.getLeft() + child.getWidth() / 2f;
    final float y = child.getTop() + child.getHeight() / 2f;
    final long time = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
    ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
    view.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
  }

  /**
   * Swipes the row, which shows, from one side of the list to the other.
   */
  private static void swipe(PhotoGalleryListActivity activity, int position, boolean leftToRight)
  {
    final ListView list = activity.getSmartListView().getListView();
    final View row = list.getChildAt(position - list.getFirstVisiblePosition());
    final float y = row.getTop() + row.getHeight() / 2f;
    final float from = leftToRight == true ? 10 : list.getWidth() - 10;
    final float to = leftToRight == true ? list.getWidth() - 10 : 10;
    final long time = SystemClock.uptimeMillis();
    list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from, y, 0));
    list.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
    list.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, to, y, 0));
  }

  private static void waitForCaption(final ImageDescriptionFeedActivity activity, final String title)
      throws Exception
  {
    SmartiesHost.waitFor("the title " + title, 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return title.equals(caption(activity, R.id.title));
      }
    });
  }

  /**
   * The text shown at rest under the photo.
   */
  private static String caption(ImageDescriptionFeedActivity activity, int textViewId)
  {
    final ViewGroup switcher = (ViewGroup) activity.findViewById(R.id.viewSwitcher);
    return ((TextView) switcher.getChildAt(1).findViewById(textViewId)).getText().toString();
  }

  @SuppressWarnings("unchecked")
  private static List<ImageDescriptionFeed> feeds(Intent intent)
  {
    return (List<ImageDescriptionFeed>) intent.getSerializableExtra(PhotoGalleryActivity.IMAGE_DESCRIPTION_FEEDS);
  }

  /**
   * The next activity started is of that class, on the photos of the gallery, at that photo.
   */
  private static void assertOpens(Class<? extends Activity> activityClass, int selectedIndex, ImageDescriptionFeed photo)
      throws Exception
  {
    final Intent intent = SmartiesHost.nextIntent();
    assertEquals(activityClass.getName(), intent.getComponent().getClassName());
    assertEquals(selectedIndex, intent.getIntExtra(PhotoGalleryActivity.SELECTED_INDEX, -1));
    assertEquals(photo.imageUrl, feeds(intent).get(selectedIndex).imageUrl);
  }

}
