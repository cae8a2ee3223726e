/*
 * Shows the photos of one gallery in a horizontal SmartGallery, with the selected photo's title
 * and description in a three-child ViewAnimator below it. The photo list is fetched through
 * NationalGeographicWs from the gallery URL in the intent, and the starting photo is found by
 * matching the intent's feed on its imageUrl. onFulfillDisplayObjects needs the views from
 * onRetrieveDisplayObjects and the list and position from onRetrieveBusinessObjects, so those two
 * run first. Each gallery image is downloaded at the gallery's size once that size is known, and
 * its neighbours are fetched ahead into the cache. currentPosition and imageDescriptionFeed hold
 * the selection that the listeners, the menu commands and the share and wallpaper buttons all
 * read.
 */
package com.talvovel.smarties.module.newsfeed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Vibrator;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.SmartActivity;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.ext.download.AdvancedImageDownloader;
import com.talvovel.droid4me.ext.download.BasisImageDownloader;
import com.talvovel.droid4me.ext.widget.SmartAdapterView;
import com.talvovel.droid4me.ext.widget.SmartGallery;
import com.talvovel.droid4me.framework.Commands;
import com.talvovel.droid4me.framework.LifeCycle;
import com.talvovel.droid4me.menu.StaticMenuCommand;
import com.talvovel.droid4me.widget.SmartImageView;
import com.talvovel.smarties.Constants;
import com.talvovel.smarties.R;
import com.talvovel.smarties.SmartiesApplication;
import com.talvovel.smarties.bo.ImageDescriptionFeed;
import com.talvovel.smarties.bodroid.ImageDescriptionFeedDroid;
import com.talvovel.smarties.module.gallery.CoverFlowActivity;
import com.talvovel.smarties.module.gallery.PhotoGalleryActivity;
import com.talvovel.smarties.service.NationalGeographicWs;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the photos stored inside a corresponding gallery.
 */
public final class ImageDescriptionFeedActivity
    extends SmartActivity
    implements LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy, SmartImageView.OnSizeChangedListener
{
  /**
   * Intent extra key for the URL passed to getContestGallery.
   */
  static final String GALLERY_URL = "galleryUrl";

  /**
   * Intent extra key for the serialized feed whose photo is selected first.
   */
  static final String IMAGE_DESCRIPTION_FEED = "imageDescriptionFeed";

  static final String GALLERY_YEAR = "galleryYear";

  /**
   * Null until the first onRetrieveBusinessObjects call, which fetches it; later calls reuse it.
   */
  private List<ImageDescriptionFeed> imageDescriptionFeeds;

  /**
   * -1 means the start position has not yet been resolved from the intent; after that it is an
   * index into imageDescriptionFeeds.
   */
  private int currentPosition = -1;

  private SmartGallery gallery;

  private ViewAnimator viewSwitcher;

  /**
   * Position whose texts the ViewAnimator last showed; comparing it with a new selection picks the
   * slide direction.
   */
  protected int previousPosition;

  private Button share;

  private Button wallpaper;

  /**
   * Feed at currentPosition, used by the share and wallpaper buttons when clicked.
   */
  private ImageDescriptionFeed imageDescriptionFeed;

  /**
   * Used for the visible gallery images: each drawable change is wrapped in
   * discardLayoutRequests(true) and discardLayoutRequests(false) calls on the gallery.
   */
  private final BasisImageDownloader.Instructions GALLERY_INSTRUCTIONS = new SmartiesApplication.CacheInstructions()
  {

    @Override
    public boolean hasTemporaryImage(String imageUid, Object specs)
    {
      // Returns true for every image, so the loading drawable from the specs is offered while the
      // download runs.
      return true;
    }

    @Override
    public void onBindTemporaryImage(ImageView imageView, String url, Object specs)
    {
      // Only requests made by downloadImageAndSurrounding for the shown image pass
      // TemporaryAndNoImageSpecs; with null specs there is no loading drawable to set.
      if (specs != null)
      {
        gallery.discardLayoutRequests(true);
        imageView.setImageResource(((AdvancedImageDownloader.TemporaryAndNoImageSpecs) specs).loadingImageResourceId);
        gallery.discardLayoutRequests(false);
      }
    }

    @Override
    public boolean onBindImage(boolean fromDownload, ImageView imageView, Bitmap bitmap, String url, Object specs)
    {
      gallery.discardLayoutRequests(true);
      imageView.setImageBitmap(bitmap);
      gallery.discardLayoutRequests(false);
      return true;
    }

    @Override
    public void onImageBound(boolean isBitmapAssigned, ImageView imageView, String url, Object specs)
    {
      // A failed or missing bitmap leaves the no-photo drawable in the slot.
      if (isBitmapAssigned == false)
      {
        imageView.setImageResource(R.drawable.no_photo_150);
      }
    }

  };

  @Override
  public void onRetrieveDisplayObjects()
  {
    setContentView(R.layout.image_description_feed);

    gallery = (SmartGallery) findViewById(R.id.gallery);
    gallery.setCallbackDuringFling(false);
    gallery.requestLayout();

    viewSwitcher = (ViewAnimator) findViewById(R.id.viewSwitcher);
    // Three identical text panels: child 1 is the resting one, child 0 takes the texts when moving
    // back and child 2 when moving forward.
    for (int i = 0; i < 3; i++)
    {
      final View view = LayoutInflater.from(this).inflate(R.layout.image_description_feed_item, null);
      viewSwitcher.addView(view, i);
    }
    // The selection listener relies on child 1 being displayed before each change.
    viewSwitcher.setDisplayedChild(1);

    share = (Button) findViewById(R.id.share);
    wallpaper = (Button) findViewById(R.id.wallpaper);
  }

  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    if (imageDescriptionFeeds == null)
    {
      try
      {
        // The list is fetched only here, from the URL the caller put in the intent.
        imageDescriptionFeeds = NationalGeographicWs.getInstance().getContestGallery(true, getIntent().getStringExtra(ImageDescriptionFeedActivity.GALLERY_URL));
      }
      catch (Values.CacheException exception)
      {
        // A cache failure is reported to the lifecycle as unavailable business objects.
        throw new LifeCycle.BusinessObjectUnavailableException(exception);
      }
    }

    // First run: the photo comes from the intent and its index is found by URL. For URLs A, B, C
    // and an intent holding B, the loop stops at 1; if no URL matches, it ends at 3, the list
    // size.
    if (currentPosition == -1)
    {
      imageDescriptionFeed = (ImageDescriptionFeed) getIntent().getSerializableExtra(ImageDescriptionFeedActivity.IMAGE_DESCRIPTION_FEED);
      currentPosition = 0;
      for (ImageDescriptionFeed feed : imageDescriptionFeeds)
      {
        if (feed.imageUrl.equals(imageDescriptionFeed.imageUrl))
        {
          break;
        }
        currentPosition++;
      }
      // A photo which the gallery no longer holds opens the gallery on its first photo
      if (currentPosition == imageDescriptionFeeds.size())
      {
        currentPosition = 0;
        imageDescriptionFeed = imageDescriptionFeeds.get(currentPosition);
      }
    }
    else
    {
      // On later calls the remembered position is kept and its feed is read again.
      imageDescriptionFeed = imageDescriptionFeeds.get(currentPosition);
    }
  }

  public void onFulfillDisplayObjects()
  {
    gallery.setAdapter(new BaseAdapter()
    {

      @Override
      public int getCount()
      {
        return (imageDescriptionFeeds.size());
      }

      @Override
      public Object getItem(int position)
      {
        // The item is the hash code of the image URL, not the feed itself.
        return (imageDescriptionFeeds.get(position).imageUrl.hashCode());
      }

      @Override
      public long getItemId(int position)
      {
        return (position);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
        // Every image is sized to the whole gallery; both values are 0 until the gallery has been
        // laid out.
        final int imageWidth = gallery.getWidth();
        final int imageHeight = gallery.getHeight();

        SmartImageView view = null;
        if (convertView == null)
        {
          view = new SmartImageView(ImageDescriptionFeedActivity.this);
          view.setRatio(-1);
          // With the width not yet known, the position is kept in the tag and onSizeChanged starts
          // the download once the view gets a size.
          if (imageWidth <= 0)
          {
            // The corresponding width of the slot is not yet known ...
            view.setTag(position);
            view.setLayoutParams(new SmartGallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            view.setOnSizeChangedListener(ImageDescriptionFeedActivity.this);
          }
          // CENTER shows the loading drawable at its own size instead of stretching it.
          view.setScaleType(ImageView.ScaleType.CENTER);
          view.setImageResource(R.drawable.loading_photo_150);
        }
        else
        {
          view = (SmartImageView) convertView;
        }
        // Once the size is known, new and recycled views alike start their download here.
        if (imageWidth > 0)
        {
          downloadImageAndSurrounding(position, view, imageWidth, imageHeight);
        }
        return (view);
      }
    });
    gallery.setOnItemSelectedListener(new SmartAdapterView.OnItemSelectedListener()
    {

      public void onNothingSelected(SmartAdapterView<?> parent)
      {
      }

      public void onItemSelected(SmartAdapterView<?> parent, View view, final int position, long id)
      {
        // Re-selecting the shown position does nothing, which also covers the initial
        // setSelection.
        if (position != previousPosition)
        {
          currentPosition = position;
          imageDescriptionFeed = imageDescriptionFeeds.get(position);
          int slidePosition;
          long offset;
          // Moving forward: the panel slides out to the left, and the in-animation cycles through
          // three by position, e.g. position 4 gives 4 % 3 = 1, slide_in_bottom.
          if (previousPosition < position)
          {
            viewSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_left));
            int animIn = (position % 3 == 0) ? R.anim.slide_in_right : (position % 3 == 1) ? R.anim.slide_in_bottom : R.anim.slide_in_fade;
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), animIn);
            // Wait time is the animation's length plus its start delay plus a 200 ms margin.
            offset = animation.getDuration() + animation.getStartOffset() + 200L;
            // Child 2 is the one showNext brings in from the middle child.
            slidePosition = 2;
            viewSwitcher.setInAnimation(animation);
          }
          else
          {
            viewSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_right));
            int animIn = (position % 3 == 0) ? R.anim.slide_in_left : (position % 3 == 1) ? R.anim.slide_in_bottom : R.anim.slide_in_fade;
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), animIn);
            offset = animation.getDuration() + animation.getStartOffset() + 200L;
            // Child 0 is the one showPrevious brings in from the middle child.
            slidePosition = 0;
            viewSwitcher.setInAnimation(animation);
          }
          ((TextView) viewSwitcher.getChildAt(slidePosition).findViewById(R.id.title)).setText(imageDescriptionFeeds.get(position).title);
          ((TextView) viewSwitcher.getChildAt(slidePosition).findViewById(R.id.description)).setText(Html.fromHtml(imageDescriptionFeeds.get(position).description));

          if (previousPosition < position)
          {
            viewSwitcher.showNext();
          }
          else
          {
            viewSwitcher.showPrevious();
          }
          previousPosition = position;
          // Final copy so the background runnable can read it.
          final long duration = offset;
          // Once the animation is over, the middle child takes the new texts and is displayed again
          AppPublics.LOW_PRIORITY_THREAD_POOL.execute(ImageDescriptionFeedActivity.this, new Runnable()
          {

            public void run()
            {
              try
              {
                // The wait runs on a pool thread so the UI thread is not blocked during the
                // animation.
                Thread.sleep(duration);
              }
              catch (InterruptedException e)
              {
              }
              // The ViewAnimator must be changed on the UI thread.
              ImageDescriptionFeedActivity.this.runOnUiThread(new Runnable()
              {

                public void run()
                {
                  // Animations are cleared so the switch back to child 1 happens without a visible
                  // slide.
                  viewSwitcher.setOutAnimation(null);
                  viewSwitcher.setInAnimation(null);
                  ((TextView) viewSwitcher.getChildAt(1).findViewById(R.id.title)).setText(imageDescriptionFeeds.get(position).title);
                  ((TextView) viewSwitcher.getChildAt(1).findViewById(R.id.description)).setText(Html.fromHtml(imageDescriptionFeeds.get(position).description));
                  viewSwitcher.setDisplayedChild(1);
                }
              });
            }
          });

        }
      }
    });

    gallery.setOnItemLongClickListener(new SmartAdapterView.OnItemLongClickListener()
    {

      // Opens the photo gallery at currentPosition, the selected photo, which may differ from the
      // long-pressed one.
      public boolean onItemLongClick(SmartAdapterView<?> parent, View view, int position, long id)
      {
        final Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 200 ms as feedback for the long press.
        vibrator.vibrate(200);
        startActivity(new Intent(ImageDescriptionFeedActivity.this, PhotoGalleryActivity.class).putExtra(
            "imageDescriptionFeeds", (ArrayList<ImageDescriptionFeed>) imageDescriptionFeeds).putExtra("selectedIndex", currentPosition));
        return (true);
      }
    });

    // Set before setSelection so the resulting selection callback sees no change and skips the
    // animation.
    previousPosition = currentPosition;
    gallery.setSelection(currentPosition);
    ((TextView) viewSwitcher.getChildAt(1).findViewById(R.id.title)).setText(imageDescriptionFeeds.get(currentPosition).title);
    ((TextView) viewSwitcher.getChildAt(1).findViewById(R.id.description)).setText(Html.fromHtml(imageDescriptionFeeds.get(currentPosition).description));

    // One listener serves both buttons, told apart by view identity; it reads imageDescriptionFeed
    // at click time, so it follows the current selection.
    final View.OnClickListener listener = new View.OnClickListener()
    {
      public void onClick(View v)
      {
        if (v == share)
        {
          new ImageDescriptionFeedDroid(ImageDescriptionFeedActivity.this, imageDescriptionFeed).share(false);
        }
        if (v == wallpaper)
        {
          new ImageDescriptionFeedDroid(ImageDescriptionFeedActivity.this, imageDescriptionFeed).setAsWallpaper(getHandler());
        }
      }
    };
    share.setOnClickListener(listener);
    wallpaper.setOnClickListener(listener);
  }

  public void onSynchronizeDisplayObjects()
  {
  }

  /**
   * Two menu entries open other views of the same photos at currentPosition, each passing the list
   * as a new ArrayList.
   */
  public List<StaticMenuCommand> getMenuCommands()
  {
    final List<StaticMenuCommand> menuCommands = new ArrayList<StaticMenuCommand>();
    menuCommands.add(new StaticMenuCommand(getString(R.string.ImageDescriptionFeed_menu_gallery), '1', 'g', android.R.drawable.ic_menu_gallery, new Commands.StaticExecutable()
    {

      public void run()
      {
        startActivity(new Intent(ImageDescriptionFeedActivity.this, PhotoGalleryActivity.class).putExtra(
            "imageDescriptionFeeds", new ArrayList<ImageDescriptionFeed>(imageDescriptionFeeds)).putExtra("selectedIndex", currentPosition));
      }

      public boolean isEnabled()
      {
        // Disabled until the photo list has been loaded.
        return (imageDescriptionFeeds != null);
      }
    }));
    menuCommands.add(new StaticMenuCommand(getString(R.string.ImageDescriptionFeed_menu_coverFlow), '2', 'c', android.R.drawable.ic_menu_slideshow, new Commands.StaticExecutable()
    {

      public void run()
      {
        startActivity(new Intent(ImageDescriptionFeedActivity.this, CoverFlowActivity.class).putExtra(
            "imageDescriptionFeeds", new ArrayList<ImageDescriptionFeed>(imageDescriptionFeeds)).putExtra("selectedIndex", currentPosition));
      }

      public boolean isEnabled()
      {
        // Disabled until the photo list has been loaded.
        return (imageDescriptionFeeds != null);
      }
    }));
    return menuCommands;
  }

  /**
   * Called for views created before the gallery had a width; their position comes from the tag set
   * in getView.
   */
  public void onSizeChanged(SmartImageView view, int newWidth, int newHeight, int oldWidth, int oldHeight)
  {
    // A zero width means layout is still pending, so the download waits for a later call.
    if (newWidth > 0)
    {
      downloadImageAndSurrounding((Integer) view.getTag(), view, newWidth, newHeight);
    }
  }

  /**
   * Fixes the view to the gallery size, downloads the resized image for position into it, and
   * prefetches the previous and next photos at the same size into the cache with no view attached.
   */
  private void downloadImageAndSurrounding(int position, SmartImageView view, final int imageWidth, final int imageHeight)
  {
    // Layout params set here replace the FILL_PARENT ones that getView gives views whose size was
    // unknown.
    view.setLayoutParams(new SmartGallery.LayoutParams(imageWidth, imageHeight));
    AdvancedImageDownloader.getInstance().get(view, Constants.computeResizeImageUrl(imageDescriptionFeeds.get(position).imageUrl, imageWidth, imageHeight),
        new AdvancedImageDownloader.TemporaryAndNoImageSpecs(R.drawable.loading_photo_150, R.drawable.no_photo_150), getHandler(), GALLERY_INSTRUCTIONS);
    // Edges are skipped: with 5 photos, position 0 prefetches only 1 and position 4 prefetches
    // only 3.
    if (position >= 1)
    {
      AdvancedImageDownloader.getInstance().get(null,
          Constants.computeResizeImageUrl(imageDescriptionFeeds.get(position - 1).imageUrl, imageWidth, imageHeight), null, getHandler(), SmartiesApplication.CACHE_IMAGE_INSTRUCTIONS);
    }
    if (position < imageDescriptionFeeds.size() - 1)
    {
      AdvancedImageDownloader.getInstance().get(null,
          Constants.computeResizeImageUrl(imageDescriptionFeeds.get(position + 1).imageUrl, imageWidth, imageHeight), null, getHandler(), SmartiesApplication.CACHE_IMAGE_INSTRUCTIONS);
    }
  }
}
