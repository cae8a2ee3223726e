/*
 * Full-screen photo viewer with two strips over the same image list from the intent: a large
 * gallery and a small thumbnail gallery. onFulfillDisplayObjects relies on the views and
 * instructions created in onRetrieveDisplayObjects and on the list read in
 * onRetrieveBusinessObjects. Large images are requested through a resize URL at the large
 * gallery's size. While that gallery is not yet measured, the request is deferred to
 * onSizeChanged, with the position kept as the view's tag. Tapping a large image toggles the
 * thumbnails, tapping a thumbnail selects that photo in the large gallery, and the thumbnails fade
 * out 3 s after display.
 */
package com.talvovel.smarties.module.gallery;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.talvovel.droid4me.app.SmartActivity;
import com.talvovel.droid4me.ext.download.AdvancedImageDownloader;
import com.talvovel.droid4me.ext.widget.SmartAdapterView;
import com.talvovel.droid4me.ext.widget.SmartGallery;
import com.talvovel.droid4me.framework.Commands;
import com.talvovel.droid4me.framework.LifeCycle;
import com.talvovel.droid4me.menu.StaticMenuCommand;
import com.talvovel.droid4me.widget.SmartImageView;
import com.talvovel.smarties.Constants;
import com.talvovel.smarties.R;
import com.talvovel.smarties.bo.ImageDescriptionFeed;

import java.util.ArrayList;
import java.util.List;

// TODO afficher un message quand il n'y a pas de photos
// TODO Gérer le MaxPixelSurface du device

public final class PhotoGalleryActivity
    extends
      SmartActivity
    implements
      LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy,
      SmartImageView.OnSizeChangedListener
{

  public final static String IMAGE_DESCRIPTION_FEEDS = "imageDescriptionFeeds";

  public final static String SELECTED_INDEX = "selectedIndex";

  private SmartGallery smallGallery;

  private SmartGallery largeGallery;

  private ArrayList<ImageDescriptionFeed> imageDescriptionFeeds;

  /**
   * Each gallery has its own instructions, so layout requests are discarded on the gallery whose
   * image changes.
   */
  private GalleryImageDownloadInstructions largeInstructions;

  private GalleryImageDownloadInstructions smallInstructions;

  /**
   * Called for large image views whose loading was deferred in getView, once they get a size.
   */
  public void onSizeChanged(final SmartImageView view, int w, int h, int oldw, int oldh)
  {
    if (w > 0)
    {
      // The view's tag must be the Integer position set in getView; the size used is the large
      // gallery's, not w and h.
      AdvancedImageDownloader.getInstance().get(view, Constants.computeResizeImageUrl(imageDescriptionFeeds.get((Integer) view.getTag()).imageUrl, largeGallery.getWidth(), largeGallery.getHeight()),
          new AdvancedImageDownloader.TemporaryAndNoImageSpecs(R.drawable.loading_photo_150, R.drawable.no_photo_150), getHandler(), largeInstructions);
    }
  }

  public void onRetrieveDisplayObjects()
  {
    // Set before setContentView, so the layout is shown full screen from the start.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.photo_gallery);
    largeGallery = (SmartGallery) findViewById(R.id.largeGallery);
    largeInstructions = new GalleryImageDownloadInstructions(largeGallery);
    smallGallery = (SmartGallery) findViewById(R.id.smallGallery);
    smallInstructions = new GalleryImageDownloadInstructions(smallGallery);
  }

  @SuppressWarnings("unchecked")
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    imageDescriptionFeeds = ((ArrayList<ImageDescriptionFeed>) getIntent().getSerializableExtra(PhotoGalleryActivity.IMAGE_DESCRIPTION_FEEDS));
  }

  public void onFulfillDisplayObjects()
  {
    largeGallery.setAdapter(new BaseAdapter()
    {
      public int getCount()
      {
        return imageDescriptionFeeds.size();
      }

      public Object getItem(int position)
      {
        return imageDescriptionFeeds.get(position).imageUrl.hashCode();
      }

      public long getItemId(int position)
      {
        return position;
      }

      public View getView(int position, View convertView, ViewGroup parent)
      {
        SmartImageView imageView;
        if (convertView == null)
        {
          imageView = new SmartImageView(parent.getContext());
          imageView.setRatio(-1);
          imageView.setScaleType(ImageView.ScaleType.CENTER);
          imageView.setLayoutParams(new SmartGallery.LayoutParams(SmartGallery.LayoutParams.FILL_PARENT, SmartGallery.LayoutParams.FILL_PARENT));
        }
        else
        {
          imageView = (SmartImageView) convertView;
        }
        // A width of 0 means the gallery has not been measured, and a resize URL built from it
        // would be useless.
        if (largeGallery.getWidth() > 0)
        {
          AdvancedImageDownloader.getInstance().get(imageView,
              Constants.computeResizeImageUrl(imageDescriptionFeeds.get(position).imageUrl, largeGallery.getWidth(), largeGallery.getHeight()),
              new AdvancedImageDownloader.TemporaryAndNoImageSpecs(R.drawable.loading_photo_150, R.drawable.no_photo_150), getHandler(), largeInstructions);
        }
        else
        {
          // The gallery is not measured yet: the image is loaded once its size is known
          imageView.setTag(position);
          imageView.setOnSizeChangedListener(PhotoGalleryActivity.this);
        }
        return imageView;
      }
    });
    largeGallery.setOnItemClickListener(new SmartAdapterView.OnItemClickListener()
    {
      public void onItemClick(SmartAdapterView<?> parent, View view, int position, long id)
      {
        // Tapping a large photo toggles the thumbnail strip: it fades out if visible and reappears
        // at once otherwise.
        if (smallGallery.getVisibility() == View.VISIBLE)
        {
          hideSmallGallery();
        }
        else
        {
          smallGallery.setVisibility(View.VISIBLE);
        }
      }
    });
    largeGallery.setOnItemLongClickListener(new SmartAdapterView.OnItemLongClickListener()
    {
      public boolean onItemLongClick(SmartAdapterView<?> parent, View view, int position, long id)
      {
        // Returns false, so the long click is not consumed.
        return false;
      }
    });
    smallGallery.setAdapter(new BaseAdapter()
    {
      public int getCount()
      {
        return imageDescriptionFeeds.size();
      }

      public Object getItem(int position)
      {
        return imageDescriptionFeeds.get(position).imageUrl.hashCode();
      }

      public long getItemId(int position)
      {
        return position;
      }

      public View getView(int position, View convertView, ViewGroup parent)
      {
        SmartImageView imageView;
        // Thumbnail size is 80 dp in pixels, with a 9:16 height; at density 1.5, width is 120 and
        // height is (int) 67.5 = 67.
        int width = (int) (80 * getResources().getDisplayMetrics().density);
        int height = (int) (0.5625f * width);
        if (convertView == null)
        {
          imageView = new SmartImageView(parent.getContext());
          imageView.setScaleType(ImageView.ScaleType.CENTER);
          // Same ratio as the computed layout height.
          imageView.setRatio(0.5625f);
          imageView.setLayoutParams(new SmartGallery.LayoutParams(width, height));
        }
        else
        {
          imageView = (SmartImageView) convertView;
        }
        // The thumbnail size is fixed in code, so loading is never deferred here, unlike in the
        // large gallery.
        AdvancedImageDownloader.getInstance().get(imageView, Constants.computeResizeImageUrl(imageDescriptionFeeds.get(position).imageUrl, width, height),
            new AdvancedImageDownloader.TemporaryAndNoImageSpecs(R.drawable.loading_photo_75, R.drawable.no_photo_75), getHandler(), smallInstructions);
        return imageView;
      }
    });
    smallGallery.setOnItemClickListener(new SmartAdapterView.OnItemClickListener()
    {
      public void onItemClick(SmartAdapterView<?> parent, View view, int position, long id)
      {
        // The flag makes the large gallery move to the picked photo.
        largeGallery.setSelection(position, true);
      }
    });
    // Both galleries open on the same index from the intent, 0 by default.
    smallGallery.setSelection(getIntent().getIntExtra(SELECTED_INDEX, 0));
    largeGallery.setSelection(getIntent().getIntExtra(SELECTED_INDEX, 0));
    // The thumbnails are shown at first and hidden after 3000 ms.
    getHandler().postDelayed(new Runnable()
    {
      public void run()
      {
        hideSmallGallery();
      }
    }, 3000);
  }

  public void onSynchronizeDisplayObjects()
  {
  }

  @Override
  public List<StaticMenuCommand> getMenuCommands()
  {
    // A new list, not the one from the parent class, so the menu holds only the cover flow entry.
    List<StaticMenuCommand> list = new ArrayList<StaticMenuCommand>();
    list.add(new StaticMenuCommand(getString(R.string.PhotoGallery_menu_coverFlow), '1', 'c', android.R.drawable.ic_menu_slideshow, new Commands.StaticEnabledExecutable()
    {
      public void run()
      {
        // Passes the list and the large gallery's current position, then finishes, so returning
        // does not land back on this viewer.
        startActivity(new Intent(PhotoGalleryActivity.this, CoverFlowActivity.class) //
            .putExtra(CoverFlowActivity.IMAGE_DESCRIPTION_FEEDS, imageDescriptionFeeds)
            .putExtra(CoverFlowActivity.SELECTED_INDEX, largeGallery.getSelectedItemPosition()));
        finish();
      }
    }));
    return list;
  }

  private void hideSmallGallery()
  {
    Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
    // The fade out alone does not change visibility, hence the delayed step below.
    smallGallery.startAnimation(animation);
    // Hides the small gallery once the fade out animation is over
    getHandler().postDelayed(new Runnable()
    {
      public void run()
      {
        // INVISIBLE rather than GONE keeps the strip's space, so the large gallery keeps its
        // layout.
        smallGallery.setVisibility(View.INVISIBLE);
      }
    }, animation.getDuration() + animation.getStartOffset());
  }

}
