/*
 * Builds a list screen for photo contests. A horizontal gallery in the header shows one thumbnail
 * per contest. Below it the list shows a heading and the photo rows of the selected contest, plus
 * a row offering an older year. retrieveBusinessObjectsList delegates to computeBusinessObjects,
 * which walks years from DEFAULT_YEAR down to lastYear and numbers contests in the order it meets
 * them. It expands only the contest whose number equals selectedContestIndex. Gallery clicks
 * change that index and reset lastYear, while the "more" row lowers lastYear. Menu commands, long
 * clicks and swipes open cover-flow or gallery screens with the photo list.
 */
package com.talvovel.smarties.module.newsfeed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.ext.download.AdvancedImageDownloader;
import com.talvovel.droid4me.ext.download.BasisImageDownloader;
import com.talvovel.droid4me.ext.widget.SmartAdapterView;
import com.talvovel.droid4me.ext.widget.SmartGallery;
import com.talvovel.droid4me.framework.Commands;
import com.talvovel.droid4me.framework.DetailsProvider;
import com.talvovel.droid4me.framework.Events;
import com.talvovel.droid4me.framework.LifeCycle;
import com.talvovel.droid4me.menu.StaticMenuCommand;
import com.talvovel.smarties.Constants;
import com.talvovel.smarties.R;
import com.talvovel.smarties.bo.ImageDescriptionFeed;
import com.talvovel.smarties.module.gallery.CoverFlowActivity;
import com.talvovel.smarties.module.gallery.GalleryImageDownloadInstructions;
import com.talvovel.smarties.module.gallery.PhotoGalleryActivity;
import com.talvovel.smarties.service.NationalGeographicWs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Displays the image description feed items.
 * 
 */
public final class PhotoGalleryListActivity
    extends BasisListActivity
{

  /**
   * Newest year the contest walk starts from; lastYear counts down from it as older years are
   * requested.
   */
  private final static int DEFAULT_YEAR = 2009;

  /**
   * Holds the header gallery; it is created in onRetrieveDisplayObjectsCustom and used at the end
   * of each list retrieval.
   */
  private GalleryWrapper galleryWrapper;

  /**
   * Position of the chosen contest in the running count kept by computeBusinessObjects, which is
   * also the order of allContests and therefore of the gallery positions.
   */
  private int selectedContestIndex = 0;

  /**
   * Contests met during the first retrieval; being null is what makes a retrieval collect them,
   * and the header gallery reads its count and URLs from it.
   */
  private List<NationalGeographicWs.ContestGallery> allContests;

  /**
   * Photos of the contest currently shown, replaced on each successful retrieval and handed to the
   * screens opened from the menu.
   */
  private ArrayList<ImageDescriptionFeed> allPhotoFeeds;

  /**
   * Oldest year included in the walk; the "more" row decrements it and a gallery click resets it.
   */
  private int lastYear = PhotoGalleryListActivity.DEFAULT_YEAR;

  @Override
  public int getViewTypeCount()
  {
    // Adds the two view types reported by TextItem.getType for its heading and "more" layouts.
    return super.getViewTypeCount() + 2;
  }

  @Override
  protected void onRetrieveDisplayObjectsCustom()
  {
    // Inflated without a parent and handed to the list; the wrapper keeps its progress bar and
    // gallery.
    final View galleryView = LayoutInflater.from(this).inflate(R.layout.photo_gallery_list_gallery, null);
    galleryWrapper = new GalleryWrapper(galleryView);
    getSmartListView().setHeaderFooterView(true, true, galleryView);
  }

  @Override
  public List<? extends DetailsProvider.BusinessViewWrapper<?>> retrieveBusinessObjectsList()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    // We compute all the items
    final List<DetailsProvider.BusinessViewWrapper<?>> allItems = new ArrayList<DetailsProvider.BusinessViewWrapper<?>>();
    // Only a retrieval made while allContests is still null records the contest list; later ones
    // reuse it, so gallery positions keep their meaning.
    final boolean allContestsRequired = allContests == null;
    try
    {
      final List<NationalGeographicWs.ContestGallery> currentContests = new ArrayList<NationalGeographicWs.ContestGallery>();
      final ArrayList<ImageDescriptionFeed> currentImageDescriptionFeeds = new ArrayList<ImageDescriptionFeed>();
      // Results go into fresh local lists, so a cache failure leaves the fields below unchanged.
      computeBusinessObjects(allContestsRequired, selectedContestIndex, allItems, currentContests, currentImageDescriptionFeeds);
      this.allPhotoFeeds = currentImageDescriptionFeeds;
      if (allContestsRequired == true)
      {
        this.allContests = currentContests;
      }
      // We force that the next call has not to be done with a refresh of the cache
      reloadData = false;
    }
    catch (Values.CacheException exception)
    {
      // A cache failure is reported to the framework as unavailable business objects.
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }

    // With lastYear at 2009 the row offers 2008; once it is clicked lastYear is 2008 and the row
    // is no longer added.
    if (lastYear > 2008)
    {
      allItems.add(new TextItem(getString(R.string.PhotoGalleryList_moreFrom, lastYear - 1), R.layout.photo_gallery_list_more));
    }
    // Starts the one-time thumbnail load, which reads the allContests filled just above on the
    // first call.
    galleryWrapper.onRetrieveBusinessObjects();
    return allItems;
  }

  /**
   * Walks the years and numbers contests across all years and map entries, adding a heading, photo
   * rows and feeds for the contest numbered currentContestIndex. allItems may be null to collect
   * feeds only, as the long-click and swipe handlers do; currentContests is only touched when
   * allContestsRequired is true.
   */
  private void computeBusinessObjects(boolean allContestsRequired, final int currentContestIndex,
      final List<DetailsProvider.BusinessViewWrapper<?>> allItems, final List<NationalGeographicWs.ContestGallery> currentContests,
      final List<ImageDescriptionFeed> currentImageDescriptionFeeds)
      throws Values.CacheException
  {
    // Running contest number kept across every year and map entry.
    int contestIndex = 0;
    for (int year = PhotoGalleryListActivity.DEFAULT_YEAR; year >= lastYear; year--)
    {
      final Map<String, List<NationalGeographicWs.ContestGallery>> contestGalleries = NationalGeographicWs.getInstance().getContestGalleries(
          reloadData == false, year);
      for (Map.Entry<String, List<NationalGeographicWs.ContestGallery>> entry : contestGalleries.entrySet())
      {
        boolean keepOn = true;
        for (NationalGeographicWs.ContestGallery contestGallery : entry.getValue())
        {
          if (allContestsRequired == true)
          {
            currentContests.add(contestGallery);
          }
          // Example: with currentContestIndex 2, the first two contests only advance the counter
          // and the third is expanded.
          if (contestIndex != currentContestIndex)
          {
            contestIndex++;
            continue;
          }
          // A null allItems means the caller wants only the feeds, not list rows.
          if (allItems != null)
          {
            allItems.add(new TextItem(contestGallery.title + " - " + year, R.layout.photo_gallery_list_theme));
          }
          // Photos are fetched only for the matched contest.
          final List<ImageDescriptionFeed> photoFeeds = NationalGeographicWs.getInstance().getContestGallery(reloadData == false, contestGallery.url);
          currentImageDescriptionFeeds.addAll(photoFeeds);
          int allIndex = 0;
          if (allItems != null)
          {
            for (ImageDescriptionFeed photo : photoFeeds)
            {
              // computeLayoutResourceId receives the photo's position within this contest to
              // choose the row layout.
              allItems.add(new PhotoItem(year, contestGallery.url, photo, computeLayoutResourceId(allIndex)));
              allIndex++;
            }
          }
          // While contests are being collected the walk must go past the match, so that every
          // remaining contest is recorded.
          if (allContestsRequired == true)
          {
            contestIndex++;
            continue;
          }
          // Otherwise the walk stops at the match, and keepOn tells the entry loop to stop as
          // well.
          keepOn = false;
          break;
        }
        // Once the selected contest has been found, the other entries of that year are skipped
        if (keepOn == false)
        {
          break;
        }
      }
    }
  }

  @Override
  public List<StaticMenuCommand> getMenuCommands()
  {
    // Extends the menu list from the base class with two commands that pass the current contest's
    // photos.
    final List<StaticMenuCommand> menuCommands = super.getMenuCommands();
    menuCommands.add(new StaticMenuCommand(getString(R.string.PhotoGalleryList_menu_coverFlow), '3', 'c', android.R.drawable.ic_menu_slideshow,
        new Commands.StaticEnabledExecutable()
        {
          public void run()
          {
            startActivity(new Intent(PhotoGalleryListActivity.this, CoverFlowActivity.class).putExtra("imageDescriptionFeeds", allPhotoFeeds));
          }
        }));
    menuCommands.add(new StaticMenuCommand(getString(R.string.PhotoGalleryList_menu_gallery), '4', 'g', android.R.drawable.ic_menu_gallery, new Commands.StaticEnabledExecutable()
    {
      public void run()
      {
        startActivity(new Intent(PhotoGalleryListActivity.this, PhotoGalleryActivity.class)
            .putExtra("imageDescriptionFeeds", allPhotoFeeds));
      }
    }));
    return menuCommands;
  }

  /**
   * Manages the header strip of contest thumbnails: a progress bar shows until the first photo URL
   * of every contest has been looked up on a background thread, then an adapter maps each contest
   * position to that photo.
   */
  private final class GalleryWrapper
  {

    private final SmartGallery gallery;

    /**
     * Contest URL to the image URL of its first photo; written by the background task before the
     * adapter that reads it is installed.
     */
    private final Map<String, String> photosMap = new HashMap<String, String>();

    /**
     * Keeps the background load to a single run per wrapper.
     */
    private boolean businessObjectsRetrieved;

    private ProgressBar progress;

    /**
     * 75 density-independent pixels converted to physical pixels, e.g. 150 at a density of 2.0.
     */
    private final int imageWidth = (int) (75 * getResources().getDisplayMetrics().density);

    /**
     * 16:9 ratio; a width of 150 gives (int) 84.375 = 84.
     */
    private final int imageHeight = (int) (imageWidth * 9f / 16f);

    private final BasisImageDownloader.Instructions GALLERY_INSTRUCTIONS;

    public GalleryWrapper(View attachedGalleryView)
    {
      progress = (ProgressBar) attachedGalleryView.findViewById(R.id.progress);
      progress.setVisibility(View.VISIBLE);
      gallery = (SmartGallery) attachedGalleryView.findViewById(R.id.gallery);
      GALLERY_INSTRUCTIONS = new GalleryImageDownloadInstructions(gallery);
    }

    public void onRetrieveBusinessObjects()
    {
      if (businessObjectsRetrieved == false)
      {
        // Set at once, so that a retrieval before the task ends starts no second one
        businessObjectsRetrieved = true;
        AppPublics.LOW_PRIORITY_THREAD_POOL.execute(PhotoGalleryListActivity.this, new Runnable()
        {
          public void run()
          {
            // Iterates allContests, which retrieveBusinessObjectsList assigns before calling
            // onRetrieveBusinessObjects.
            for (NationalGeographicWs.ContestGallery contestGallery : allContests)
            {
              // We retrieve the first photo of each gallery
              try
              {
                final List<ImageDescriptionFeed> photoFeeds = NationalGeographicWs.getInstance().getContestGallery(true, contestGallery.url);
                // A contest with no photos gets no map entry, so the adapter looks up null for it.
                if (photoFeeds.size() >= 1)
                {
                  photosMap.put(contestGallery.url, photoFeeds.get(0).imageUrl);
                }
              }
              catch (Values.CacheException exception)
              {
                // A failing contest is logged and the loop goes on to the next one.
                if (log.isWarnEnabled())
                {
                  log.warn("Cannot load the definition of the gallery corresponding to the URL '" + contestGallery.url + "'", exception);
                }
              }
            }
            // The adapter and listeners touch views, so they are installed on the UI thread.
            runOnUiThread(new Runnable()
            {
              public void run()
              {
                onFulfillDisplayObjects();
              }
            });
          }
        });
      }
    }

    public void onFulfillDisplayObjects()
    {
      progress.setVisibility(View.INVISIBLE);
      gallery.setAdapter(new BaseAdapter()
      {

        public int getCount()
        {
          // One thumbnail per recorded contest.
          return allContests.size();
        }

        public Object getItem(int position)
        {
          return allContests.get(position).url.hashCode();
        }

        public long getItemId(int position)
        {
          return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
          // We create an ImageView very easily
          final ImageView imageView;
          // A recycled view is reused as is; only its image is replaced below.
          if (convertView == null)
          {
            imageView = new ImageView(PhotoGalleryListActivity.this);
            // Every thumbnail gets the same computed size, and the resize URL asks for that size
            // too.
            imageView.setLayoutParams(new SmartGallery.LayoutParams(imageWidth, imageHeight));
          }
          else
          {
            imageView = (ImageView) convertView;
          }
          final String firstPhotoUrl = photosMap.get(allContests.get(position).url);
          // The spec passes a temporary drawable and a no-image drawable to the downloader along
          // with the target view.
          AdvancedImageDownloader.getInstance().get(imageView, Constants.computeResizeImageUrl(firstPhotoUrl, imageWidth, imageHeight),
              new AdvancedImageDownloader.TemporaryAndNoImageSpecs(R.drawable.loading_photo_75, R.drawable.no_photo_75), getHandler(), GALLERY_INSTRUCTIONS);
          return imageView;
        }
      });
      gallery.setOnItemClickListener(new SmartAdapterView.OnItemClickListener()
      {
        public void onItemClick(SmartAdapterView<?> parent, View view, int position, long id)
        {
          // Clicking the contest already shown does nothing.
          if (selectedContestIndex != position)
          {
            selectedContestIndex = position;
            // We reset the "load more" mechanism
            lastYear = PhotoGalleryListActivity.DEFAULT_YEAR;
            // After the reload completes the list is notified and scrolled back to its first row.
            refreshBusinessObjectsAndDisplay(true, new Events.OnCompletion()
            {
              public void done()
              {
                notifyBusinessObjectsChanged(true);
                // We ensure we go back to top
                getSmartListView().getListView().setSelection(0);
              }
            });
          }
        }
      });
      gallery.setOnItemLongClickListener(new SmartAdapterView.OnItemLongClickListener()
      {

        public boolean onItemLongClick(SmartAdapterView<?> parent, View view, int position, long id)
        {
          // Builds the clicked contest's photo list without changing the screen's state, then
          // opens it in cover flow.
          final ArrayList<ImageDescriptionFeed> imageDescriptionFeeds = new ArrayList<ImageDescriptionFeed>();
          try
          {
            // The gallery position serves as the contest number because allContests was filled in
            // the same walk order.
            computeBusinessObjects(false, position, null, null, imageDescriptionFeeds);
          }
          catch (Values.CacheException exception)
          {
            if (log.isWarnEnabled() == true)
            {
              log.warn("Cannot run the cover-flow for the gallery contest at position " + position + "!", exception);
              Toast.makeText(getApplicationContext(), R.string.PhotoGalleryList_toast_coverFlowFailed, Toast.LENGTH_SHORT).show();
            }
          }
          // Runs after a cache failure too, passing whatever the list holds.
          startActivity(new Intent(PhotoGalleryListActivity.this, CoverFlowActivity.class).putExtra("imageDescriptionFeeds", imageDescriptionFeeds));
          return true;
        }
      });
    }

  }

  /**
   * Photo row that keeps the year and contest URL it came from, so a click can pass them to the
   * detail screen.
   */
  private final class PhotoItem
      extends BasisListActivity.HeteroItem
  {

    private final int year;

    private final String galleryUrl;

    public PhotoItem(int year, String galleryUrl, ImageDescriptionFeed businessObject, int layoutResourceId)
    {
      super(businessObject, layoutResourceId);
      this.year = year;
      this.galleryUrl = galleryUrl;
    }

    @Override
    public Intent computeIntent(final Activity activity, Object viewAttributes, View clickedView, final ImageDescriptionFeed businessObject,
        DetailsProvider.ObjectEvent objectEvent)
    {
      final Intent intent;
      if (objectEvent == DetailsProvider.ObjectEvent.Clicked)
      {
        intent = new Intent(PhotoGalleryListActivity.this, ImageDescriptionFeedActivity.class).putExtra("imageDescriptionFeed", businessObject).putExtra(
            "galleryYear", year).putExtra("galleryUrl", galleryUrl);
      }
      else if (objectEvent == DetailsProvider.ObjectEvent.WipedLeftToRight || objectEvent == DetailsProvider.ObjectEvent.WipedRightToLeft)
      {
        // We wiped the element on the list
        final ArrayList<ImageDescriptionFeed> imageDescriptionFeeds = new ArrayList<ImageDescriptionFeed>();
        // A swipe rebuilds the selected contest's photo list and finds this photo in it by image
        // URL.
        try
        {
          computeBusinessObjects(false, selectedContestIndex, null, null, imageDescriptionFeeds);
        }
        catch (Values.CacheException exception)
        {
          if (log.isWarnEnabled() == true)
          {
            log.warn("Cannot run the photo gallery!", exception);
            Toast.makeText(getApplicationContext(), R.string.PhotoGalleryList_toast_photoGalleryFailed, Toast.LENGTH_SHORT).show();
          }
        }
        // With no match the index ends equal to the list size and the selected index falls back to
        // 0; e.g. a 12-photo list with no match gives 12, sent as 0.
        int index = 0;
        for (ImageDescriptionFeed feed : imageDescriptionFeeds)
        {
          if (feed.imageUrl.equals(businessObject.imageUrl))
          {
            break;
          }
          index++;
        }
        ((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
        // Left to right opens the photo gallery, right to left the cover flow, both starting at
        // the found photo.
        if (objectEvent == DetailsProvider.ObjectEvent.WipedLeftToRight)
        {
          intent = new Intent(PhotoGalleryListActivity.this, PhotoGalleryActivity.class).putExtra("imageDescriptionFeeds", imageDescriptionFeeds).putExtra(
              "selectedIndex", index >= imageDescriptionFeeds.size() ? 0 : index);
        }
        else
        {
          intent = new Intent(PhotoGalleryListActivity.this, CoverFlowActivity.class).putExtra("imageDescriptionFeeds", imageDescriptionFeeds).putExtra("selectedIndex",
              index >= imageDescriptionFeeds.size() ? 0 : index);
        }
      }
      else
      {
        // Other events keep the base class behaviour.
        intent = super.computeIntent(activity, viewAttributes, clickedView, businessObject, objectEvent);
      }
      return intent;
    }
  }

  /**
   * Text row used both for a contest heading (theme layout) and for the "more from" row; the
   * layout id decides its view type, whether it is enabled and whether it reacts to clicks.
   */
  protected final class TextItem
      extends DetailsProvider.BusinessViewWrapper<String>
  {

    private final int layoutResouceId;

    public TextItem(String businessObject, int layoutResourceId)
    {
      super(businessObject);
      this.layoutResouceId = layoutResourceId;
    }

    @Override
    public int getType(int position, String businessObject)
    {
      // Heading rows are type 4 and any other TextItem is type 5.
      switch (layoutResouceId)
      {
      case R.layout.photo_gallery_list_theme:
        return 4;

      default:
        return 5;
      }
    }

    @Override
    public boolean isEnabled(String businessObject)
    {
      // Only the "more" row is enabled.
      switch (layoutResouceId)
      {
      case R.layout.photo_gallery_list_more:
        return true;

      default:
        return false;
      }
    }

    @Override
    protected View createNewView(Activity activity, String businessObject)
    {
      return LayoutInflater.from(activity).inflate(layoutResouceId, null);
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View createdView, String businessObject)
    {
      // The inflated view serves as its own attributes; updateView looks the text view up on each
      // update.
      return createdView;
    }

    @Override
    protected void updateView(Activity activity, Object viewAttributes, View updatedView, String businessObject, int position)
    {
      final TextView textView = (TextView) updatedView.findViewById(R.id.text);
      textView.setText(businessObject);
    }

    @Override
    public boolean onObjectEvent(Activity activity, Object viewAttributes, View clickedView, String businessObject, DetailsProvider.ObjectEvent objectEvent)
    {
      // Clicking "more" reaches one year further back and reloads the list, keeping the chosen
      // contest.
      if (objectEvent == DetailsProvider.ObjectEvent.Clicked && layoutResouceId == R.layout.photo_gallery_list_more)
      {
        lastYear--;
        refreshBusinessObjectsAndDisplayAndNotifyBusinessObjectsChanged(false);
        return true;
      }
      else
      {
        return super.onObjectEvent(activity, viewAttributes, clickedView, businessObject, objectEvent);
      }
    }

  }

}
