package com.talvovel.smarties.module.gallery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.talvovel.droid4me.ext.widget.SmartGallery;
import com.talvovel.smarties.R;
import com.talvovel.smarties.SmartiesHost;
import com.talvovel.smarties.bo.ImageDescriptionFeed;
import com.talvovel.smarties.module.newsfeed.PhotoContestTest;
import com.talvovel.smarties.module.newsfeed.PhotoGalleryListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The photo contest's full-screen gallery and cover flow, and the picture stories.
 */
@RunWith(RobolectricTestRunner.class)
public final class GalleryTest
{

  @Before
  public void setUp()
      throws Exception
  {
    SmartiesHost.setUp();
  }

  /**
   * From the photo contest's menu, the full-screen gallery shows the large photos and the strip of
   * thumbnails, which fades after three seconds and comes back on a tap; a thumbnail tap moves to
   * its photo; the menu opens the cover flow at that photo instead.
   */
  @Test
  public void fullScreenGallery()
      throws Exception
  {
    final PhotoGalleryListActivity contest = PhotoContestTest.openContest();
    SmartiesHost.menu(contest, R.string.PhotoGalleryList_menu_gallery);
    final PhotoGalleryActivity activity = (PhotoGalleryActivity) SmartiesHost.startNext();
    final SmartGallery large = (SmartGallery) activity.findViewById(R.id.largeGallery);
    final SmartGallery small = (SmartGallery) activity.findViewById(R.id.smallGallery);
    assertEquals(photosCount(contest), large.getAdapter().getCount());
    waitForPhoto(large, 0);
    waitForPhoto(small, 2);
    assertEquals(large.getWidth(), ((ImageView) large.getSelectedView()).getDrawable().getIntrinsicWidth());

    ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
    assertEquals(View.VISIBLE, small.getVisibility());
    ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
    assertEquals(View.INVISIBLE, small.getVisibility());
    large.performItemClick(large.getSelectedView(), 0, 0);
    assertEquals(View.VISIBLE, small.getVisibility());
    small.performItemClick(small.getChildAt(2 - small.getFirstVisiblePosition()), 2, 2);
    assertEquals(2, large.getSelectedItemPosition());

    SmartiesHost.menu(activity, R.string.PhotoGallery_menu_coverFlow);
    final CoverFlow flow = (CoverFlow) SmartiesHost.startNext().findViewById(R.id.coverFlow);
    waitForPhoto(flow, 2);
    assertEquals(2, flow.getSelectedItemPosition());
    assertTrue(activity.isFinishing());
  }

  /**
   * From the photo contest's menu, the cover flow shows the reflected photos, smaller, on the same
   * cover, and larger up to its largest size, turns the tilt control on, which the next cover flow
   * keeps, and off, and opens the gallery at its photo, also after a round of the photos.
   */
  @Test
  public void coverFlow()
      throws Exception
  {
    final PhotoGalleryListActivity contest = PhotoContestTest.openContest();
    SmartiesHost.menu(contest, R.string.PhotoGalleryList_menu_coverFlow);
    final CoverFlowActivity activity = (CoverFlowActivity) SmartiesHost.startNext();
    final CoverFlow flow = (CoverFlow) activity.findViewById(R.id.coverFlow);
    // The photos are repeated ten times, for the flow to seem endless
    assertEquals(10 * photosCount(contest), flow.getAdapter().getCount());
    final ImageView cover = waitForPhoto(flow, 0);
    // The photo comes with its reflection, as high as the cover
    assertEquals(cover.getLayoutParams().height, cover.getDrawable().getIntrinsicHeight());

    flow.setSelection(7);
    ShadowLooper.idleMainLooper();
    SmartiesHost.menu(activity, R.string.Gallery_smaller);
    assertEquals(0.5f, activity.getRatio(), 0f);
    SmartiesHost.waitFor("the smaller covers", 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return flow.getSelectedView() != cover && flow.getSelectedView().getHeight() < cover.getHeight();
      }
    });
    assertEquals(7, flow.getSelectedItemPosition());
    SmartiesHost.menu(activity, R.string.Gallery_larger);
    SmartiesHost.menu(activity, R.string.Gallery_larger);
    assertEquals(1f, activity.getRatio(), 0f);
    assertFalse(SmartiesHost.menuItem(activity, R.string.Gallery_larger).isEnabled());

    SmartiesHost.menu(activity, R.string.BasisList_menu_sensor);
    assertTrue(ShadowToast.showedToast(activity.getString(R.string.BasisList_toast_sensorEnabled)));
    SmartiesHost.menu(contest, R.string.PhotoGalleryList_menu_coverFlow);
    final CoverFlowActivity again = (CoverFlowActivity) SmartiesHost.startNext();
    assertTrue(again.sensorEnabled);
    SmartiesHost.menu(again, R.string.BasisList_menu_sensor);
    assertTrue(ShadowToast.showedToast(activity.getString(R.string.BasisList_toast_sensorDisabled)));
    assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("BasisGallery_sensorEnabled", true));

    flow.setSelection(photosCount(contest) + 1);
    ShadowLooper.idleMainLooper();
    SmartiesHost.menu(activity, R.string.CoverFlow_menu_gallery);
    final PhotoGalleryActivity gallery = (PhotoGalleryActivity) SmartiesHost.startNext();
    assertEquals(1, ((SmartGallery) gallery.findViewById(R.id.largeGallery)).getSelectedItemPosition());
    assertTrue(activity.isFinishing());
  }

  /**
   * Started without its photos, as the photo contest's menu does before they are loaded, the cover
   * flow shows the error dialog and runs on; with no photo, as a gallery which failed to load gives
   * it, its menu opens the full-screen gallery.
   */
  @Test
  public void coverFlowWithoutPhotos()
      throws Exception
  {
    SmartiesHost.launch();
    final CoverFlowActivity activity = Robolectric.buildActivity(CoverFlowActivity.class, new Intent(RuntimeEnvironment.getApplication(), CoverFlowActivity.class)).setup().get();
    SmartiesHost.waitFor("the error dialog", 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return ShadowAlertDialog.getLatestAlertDialog() != null;
      }
    });
    final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(activity.getString(R.string.unavailableItem), Shadows.shadowOf(dialog).getMessage().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertFalse(dialog.isShowing());
    assertFalse(activity.isFinishing());

    final Intent empty = new Intent(activity, CoverFlowActivity.class).putExtra(CoverFlowActivity.IMAGE_DESCRIPTION_FEEDS, new ArrayList<ImageDescriptionFeed>());
    final CoverFlowActivity emptyFlow = Robolectric.buildActivity(CoverFlowActivity.class, empty).setup().get();
    final CoverFlow emptyCovers = (CoverFlow) emptyFlow.findViewById(R.id.coverFlow);
    SmartiesHost.waitFor("the empty flow", 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return emptyCovers.getAdapter() != null;
      }
    });
    SmartiesHost.menu(emptyFlow, R.string.CoverFlow_menu_gallery);
    assertEquals(PhotoGalleryActivity.class.getName(), SmartiesHost.nextIntent().getComponent().getClassName());
  }

  /**
   * From the modules list, the picture stories show a cover per story with a picture; a tap on a
   * cover opens that story's photos, at the size chosen, and a tap on a photo, whichever round of
   * the photos it is in, opens it in the browser.
   */
  @Test
  public void pictureStories()
      throws Exception
  {
    final ListView modules = SmartiesHost.modulesList(SmartiesHost.launch()).getSmartListView().getListView();
    modules.performItemClick(modules.getAdapter().getView(1, null, modules), 1, 1);
    final GalleryActivity stories = (GalleryActivity) SmartiesHost.startNext();
    final CoverFlow covers = (CoverFlow) stories.findViewById(R.id.coverFlow);
    waitForPhoto(covers, 0);
    assertEquals(30, covers.getAdapter().getCount());
    SmartiesHost.menu(stories, R.string.Gallery_smaller);

    covers.performItemClick(covers.getChildAt(1 - covers.getFirstVisiblePosition()), 1, 1);
    final GalleryActivity story = (GalleryActivity) SmartiesHost.startNext();
    assertEquals("http://www.boston.com/bigpicture/2010/01/lanterns_and_festivals.html", story.getIntent().getStringExtra("articleUrl"));
    assertEquals(0.5f, story.getRatio(), 0f);
    final CoverFlow photos = (CoverFlow) story.findViewById(R.id.coverFlow);
    waitForPhoto(photos, 0);
    assertEquals(30, photos.getAdapter().getCount());
    photos.performItemClick(null, 4, 4);
    final Intent browser = SmartiesHost.nextIntent();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("http://www.boston.com/bigpicture/2010/01/lanterns/bp2.jpg", browser.getDataString());
  }

  /**
   * The number of photos of the gallery the photo contest shows, in rows between the gallery's
   * title and "more".
   */
  private static int photosCount(PhotoGalleryListActivity contest)
  {
    return contest.getSmartListView().getListView().getAdapter().getCount() - 2;
  }

  /**
   * Waits until the gallery's item at that position shows a photo, and returns its view: a loading
   * image or a no-photo image is a bitmap of a resource, so is the cover flow's reflected loading
   * image, and a photo just downloaded fades in from the loading image.
   */
  private static ImageView waitForPhoto(final SmartGallery gallery, final int position)
      throws Exception
  {
    final ImageView[] imageView = new ImageView[1];
    SmartiesHost.waitFor("a photo", 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        imageView[0] = (ImageView) gallery.getChildAt(position - gallery.getFirstVisiblePosition());
        final Drawable drawable = imageView[0] == null ? null : imageView[0].getDrawable();
        if (drawable == null || drawable instanceof BitmapDrawable == true || drawable instanceof TransitionDrawable == true)
        {
          return drawable instanceof TransitionDrawable;
        }
        final Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        drawable.draw(new Canvas(bitmap));
        return Shadows.shadowOf(bitmap).getDescription().contains("resource:") == false;
      }
    });
    return imageView[0];
  }

}
