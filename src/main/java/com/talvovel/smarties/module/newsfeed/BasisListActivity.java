/*
 * Shows image-description feed items in a list that mixes four item layouts, picked from each
 * item's position and a saved view mode, and reloads the list when the phone is shaken. A subclass
 * builds one HeteroItem per business object, using computeLayoutResourceId to choose its layout.
 * Each HeteroItem inflates its layout and keeps the views in a HeteroAttribute, which asks the
 * shared image downloader for an image resized to the view; if the view has no width yet, the
 * request is held on a pool thread until onSizeChanged reports one. The shake detector and the
 * refresh command set reloadData, which the subclass reads when it retrieves the items. viewMode
 * is loaded from the preferences in onRetrieveDisplayObjects and toggled and saved by a menu
 * command.
 */
package com.talvovel.smarties.module.newsfeed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.WrappedSmartListActivity;
import com.talvovel.droid4me.ext.download.AdvancedImageDownloader;
import com.talvovel.droid4me.ext.download.BasisImageDownloader;
import com.talvovel.droid4me.framework.Commands;
import com.talvovel.droid4me.framework.DetailsProvider;
import com.talvovel.droid4me.framework.LifeCycle;
import com.talvovel.droid4me.graphics.drawable.BasicBitmapDrawable;
import com.talvovel.droid4me.menu.MenuCommand;
import com.talvovel.droid4me.menu.StaticMenuCommand;
import com.talvovel.droid4me.widget.SmartImageView;
import com.talvovel.smarties.Constants;
import com.talvovel.smarties.R;
import com.talvovel.smarties.SmartiesApplication;
import com.talvovel.smarties.bo.ImageDescriptionFeed;
import com.talvovel.smarties.bo.LinkedFeed;
import com.talvovel.smarties.bodroid.ImageDescriptionFeedDroid;

import java.util.ArrayList;
import java.util.List;

/**
 * It defines an {@link Activity} that displays news feed items with heterogeneous layouts.
 * <p>
 * The list is reloaded when the phone is shaken.
 * </p>
 * <p>
 * The view mode can be toggled from the menu, between a mixed layouts mode and a single compact layout mode.
 * </p>
 */
public abstract class BasisListActivity
   extends WrappedSmartListActivity
   implements LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy, AppPublics.SendLoadingIntent, AppPublics.BroadcastListenerProvider, SensorEventListener
{

  /**
   * One instance is shared by every item and every activity of this class. The specs argument is
   * always the layout resource ID that HeteroAttribute.update passes in, and each array caches one
   * decoded placeholder per layout slot.
   */
  private final static BasisImageDownloader.Instructions IMAGE_INSTRUCTIONS = new SmartiesApplication.CacheInstructions()
  {

    // Indexed by computeIndex and filled lazily, so each slot's bitmap is decoded at most once for
    // as long as the class is loaded.
    private final BasicBitmapDrawable[] loadingBitmap = new BasicBitmapDrawable[4];

    private final BasicBitmapDrawable[] noPictureBitmap = new BasicBitmapDrawable[4];

    @Override
    public boolean hasLocalImage(String imageUid, Object specs)
    {
      // A null UID means the item has no image URL, because update passes null in that case. Such
      // an image counts as local and gets the no-picture placeholder, so nothing is downloaded for
      // it.
      return imageUid == null;
    }

    @Override
    public void onBindLocalImage(ImageView imageView, String imageUid, Object specs)
    {
      imageView.setImageDrawable(ensureNoPictureBitmap(imageView, specs));
    }

    @Override
    public boolean hasTemporaryImage(String imageUid, Object specs)
    {
      // Every image that is not local shows the loading placeholder while it is being fetched.
      return true;
    }

    @Override
    public void onBindTemporaryImage(ImageView imageView, String imageUid, Object specs)
    {
      imageView.setImageDrawable(ensureLoadingBitmap(imageView, specs));
    }

    @Override
    public boolean onBindImage(boolean remote, ImageView imageView, Bitmap rawBitmap, String imageUid, Object specs)
    {
      return false;
    }

    @Override
    public void onImageBound(boolean result, ImageView imageView, String imageUid, Object specs)
    {
      // An image that could not be got ends with the no-picture placeholder.
      if (result == false)
      {
        imageView.setImageDrawable(ensureNoPictureBitmap(imageView, specs));
      }
    }

    /**
     * Creates the loading bitmap if not already done.
     * 
     * @param imageView
     * @param specs
     *          the layout resource ID of the item
     */
    private BasicBitmapDrawable ensureLoadingBitmap(ImageView imageView, Object specs)
    {
      // Slot 0 uses the 150 variant and the other slots use the 75 variant. For example,
      // hetero_list_1 gives slot 0 and loading_photo_150, while hetero_list_3 gives slot 2 and
      // loading_photo_75.
      int index = computeIndex(specs);
      if (loadingBitmap[index] == null)
      {
        final int drawable = (index == 0 ? R.drawable.loading_photo_150 : R.drawable.loading_photo_75);
        final Bitmap temporaryRawBitmap = BitmapFactory.decodeResource(imageView.getResources(), drawable);
        loadingBitmap[index] = new BasicBitmapDrawable(temporaryRawBitmap);
      }
      return loadingBitmap[index];
    }

    private BasicBitmapDrawable ensureNoPictureBitmap(ImageView imageView, Object specs)
    {
      int index = computeIndex(specs);
      if (noPictureBitmap[index] == null)
      {
        final int drawable = (index == 0 ? R.drawable.no_photo_150 : R.drawable.no_photo_75);
        final Bitmap temporaryRawBitmap = BitmapFactory.decodeResource(imageView.getResources(), drawable);
        noPictureBitmap[index] = new BasicBitmapDrawable(temporaryRawBitmap);
      }
      return noPictureBitmap[index];
    }

    private int computeIndex(Object specs)
    {
      // The cast requires specs to be an Integer, and a null specs would fail on unboxing. Any
      // layout not listed falls back to slot 0, which is the same slot as hetero_list_1.
      final int resourceId = (Integer) specs;
      final int index;
      switch (resourceId)
      {
      case R.layout.hetero_list_1:
        index = 0;
        break;
      case R.layout.hetero_list_2:
        index = 1;
        break;
      case R.layout.hetero_list_3:
        index = 2;
        break;
      case R.layout.hetero_list_4:
        index = 3;
        break;
      default:
        index = 0;
      }
      return index;
    }
  };

  // ==========================================================================

  /**
   * Computes the layout resource ID to use according to the view mode and the index position of the item to display.
   */
  protected final int computeLayoutResourceId(int position)
  {
    // In mode 0 the %4 test runs before the odd test, so positions 0 to 7 map to layouts 1, 2, 3,
    // 2, 1, 2, 3, 2. Position 4 gets layout 1 rather than 3 because of that order. Any other mode
    // uses layout 4 for every position.
    int layoutResourceId;
    if (viewMode == 0)
    {
      if (position % 4 == 0)
      {
        layoutResourceId = R.layout.hetero_list_1;
      }
      else if (position % 2 == 1)
      {
        layoutResourceId = R.layout.hetero_list_2;
      }
      else
      {
        layoutResourceId = R.layout.hetero_list_3;
      }
    }
    else
    {
      layoutResourceId = R.layout.hetero_list_4;
    }
    return layoutResourceId;
  }

  /**
   * Holds the views of one inflated item and listens to the image view's size, because the resized
   * image URL needs the view's real width and height.
   */
  private static final class HeteroAttribute
      implements SmartImageView.OnSizeChangedListener
  {

    private final TextView title, description;

    private final SmartImageView image;

    /**
     * Set only once a positive width is reported and never reset. It is read without the lock on
     * the main thread, and read again under the lock on the pool thread.
     */
    private boolean imageSizeKnown;

    /**
     * The lock and monitor shared by onSizeChanged and the deferred download task.
     */
    private final Object imageSizeSyncObject = new Object();

    public HeteroAttribute(View view)
    {
      title = (TextView) view.findViewById(R.id.title);
      description = (TextView) view.findViewById(R.id.description);
      image = (SmartImageView) view.findViewById(R.id.image);

      image.setBackgroundColor(image.getResources().getColor(R.color.light_grey));
      image.setOnSizeChangedListener(this);
    }

    public void update(Activity activity, final Handler postponeToMainHandler, final ImageDescriptionFeed businessObject, final int layoutResourceId)
    {
      title.setText(businessObject.title);
      description.setText(Html.fromHtml(businessObject.description));
      // Once the size is known, the download is requested at once with the view's current
      // dimensions. A missing imageUrl is passed as null, which IMAGE_INSTRUCTIONS binds to the
      // no-picture placeholder.
      if (imageSizeKnown == true)
      {
        AdvancedImageDownloader.getInstance().get(
            image,
            businessObject.imageUrl == null ? null : Constants.computeResizeImageUrl(businessObject.imageUrl, image.getWidth(), image.getHeight()),
            layoutResourceId, postponeToMainHandler, IMAGE_INSTRUCTIONS);
      }
      else
      {
        // Until the size is known, the loading placeholder matching the layout is shown centred,
        // without going through the downloader.
        image.setImageResource(layoutResourceId == R.layout.hetero_list_1 ? R.drawable.loading_photo_150 : R.drawable.loading_photo_75);
        image.setScaleType(ImageView.ScaleType.CENTER);

        // Waits for the image size to be known before downloading the resized image
        AppPublics.LOW_PRIORITY_THREAD_POOL.execute(activity, new Runnable()
        {
          public void run()
          {
            // The flag is checked again on the pool thread, because the size may have become known
            // after the task was queued; it is checked under the lock it is set under, so that the
            // notification cannot come between the check and the wait. If the wait is interrupted,
            // the download still runs, using whatever size the view has at that moment.
            synchronized (imageSizeSyncObject)
            {
              if (imageSizeKnown == false)
              {
                try
                {
                  imageSizeSyncObject.wait();
                }
                catch (InterruptedException exception)
                {
                  // Nothing to do
                }
              }
            }
            AdvancedImageDownloader.getInstance().get(
                image,
                businessObject.imageUrl == null ? null : Constants.computeResizeImageUrl(businessObject.imageUrl, image.getWidth(), image.getHeight()),
                layoutResourceId, postponeToMainHandler, IMAGE_INSTRUCTIONS);
          }
        });
      }
    }

    public void onSizeChanged(SmartImageView smartImageView, int newWidth, int newHeight, int oldWidth, int oldHeight)
    {
      // A zero width does not count as a known size, so tasks keep waiting until the view has a
      // positive width. notifyAll releases every task queued on this attribute, since several
      // updates may have been deferred before the size arrived.
      if (newWidth > 0)
      {
        synchronized (imageSizeSyncObject)
        {
          imageSizeKnown = true;
          imageSizeSyncObject.notifyAll();
        }
      }
    }

  }

  /**
   * Manages proprietary specialization of list items so that we can customize their layout.
   * 
   * @see HeteroListActivity Life cycle
   * 
   */
  protected class HeteroItem
      extends DetailsProvider.BusinessViewWrapper<ImageDescriptionFeed>
  {

    /**
     * Selects both the inflated layout and the view type, and is passed on to the downloader as
     * the image specs.
     */
    private final int layoutResourceId;

    public HeteroItem(ImageDescriptionFeed businessObject, int layoutResourceId)
    {
      super(businessObject);
      this.layoutResourceId = layoutResourceId;
    }

    @Override
    public int getType(int position, ImageDescriptionFeed businessObject)
    {
      // Gives the view types 0 to 3, which fit getViewTypeCount, so a recycled view is only reused
      // for an item with the same layout. Any other layout falls back to the superclass type.
      switch (layoutResourceId)
      {
      case R.layout.hetero_list_1:
        return 0;
      case R.layout.hetero_list_2:
        return 1;
      case R.layout.hetero_list_3:
        return 2;
      case R.layout.hetero_list_4:
        return 3;
      default:
        return super.getType(position, businessObject);
      }
    }

    @Override
    public String getName(ImageDescriptionFeed businessObject)
    {
      return businessObject.title;
    }

    @Override
    protected View createNewView(Activity activity, ImageDescriptionFeed businessObject)
    {
      return LayoutInflater.from(activity).inflate(layoutResourceId, null);
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, ImageDescriptionFeed businessObject)
    {
      return new HeteroAttribute(view);
    }

    @Override
    protected void updateView(Activity activity, Object viewAttribute, View view, ImageDescriptionFeed businessObject, int position)
    {
      ((HeteroAttribute) viewAttribute).update(activity, BasisListActivity.this.getHandler(), businessObject, layoutResourceId);
    }

    @Override
    public Intent computeIntent(Activity activity, Object viewAttributes, View view, ImageDescriptionFeed businessObject,
        DetailsProvider.ObjectEvent objectEvent)
    {
      final Intent intent;
      // Only a click on a LinkedFeed gives an intent, one that opens its link URL with ACTION_VIEW
      // after a toast. Any other event or feed type returns null.
      if (objectEvent == DetailsProvider.ObjectEvent.Clicked && businessObject instanceof LinkedFeed)
      {
        final LinkedFeed businessLinkedObject = (LinkedFeed) businessObject;
        Toast.makeText(activity, R.string.BasisList_toast_openBrowser, Toast.LENGTH_SHORT).show();
        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(businessLinkedObject.getLinkUrl()));
      }
      else
      {
        intent = null;
      }
      return intent;
    }

    @Override
    public List<MenuCommand<ImageDescriptionFeed>> getMenuCommands(final Activity activity, ImageDescriptionFeed businessObject)
    {
      final List<MenuCommand<ImageDescriptionFeed>> menuCommands = new ArrayList<MenuCommand<ImageDescriptionFeed>>();
      // The share and send commands differ only in the boolean passed to share.
      menuCommands.add(new MenuCommand<ImageDescriptionFeed>(R.string.share, '1', 's', android.R.drawable.ic_menu_share,
          new Commands.EnabledExecutable<ImageDescriptionFeed>()
          {
            public void run(ImageDescriptionFeed businessObject)
            {
              new ImageDescriptionFeedDroid(BasisListActivity.this, businessObject).share(false);
            }
          }));
      menuCommands.add(new MenuCommand<ImageDescriptionFeed>(R.string.send, '2', 'a', android.R.drawable.ic_menu_send,
          new Commands.EnabledExecutable<ImageDescriptionFeed>()
          {
            public void run(ImageDescriptionFeed businessObject)
            {
              new ImageDescriptionFeedDroid(BasisListActivity.this, businessObject).share(true);
            }
          }));
      menuCommands.add(new MenuCommand<ImageDescriptionFeed>(R.string.setAsWallpaper, '3', 'w', android.R.drawable.ic_menu_set_as,
          new Commands.EnabledExecutable<ImageDescriptionFeed>()
          {
            public void run(ImageDescriptionFeed businessObject)
            {
              new ImageDescriptionFeedDroid(BasisListActivity.this, businessObject).setAsWallpaper(BasisListActivity.this.getHandler());
            }
          }));
      return menuCommands;
    }
  }

  /**
   * Set to true by a shake and by the refresh command; a subclass reads it when retrieving items
   * and clears it.
   */
  protected boolean reloadData;

  /**
   * Set in onStart and used in onStop to unregister the listener.
   */
  private Sensor sensor;

  private SensorManager sensorManager;

  /**
   * The view mode: 0 for the mixed layouts, any other value for the single compact layout.
   */
  private int viewMode = 0;

  @Override
  protected void onStart()
  {
    super.onStart();
    // The sensor manager is looked up again on each start.
    sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
    // Only the first accelerometer in the list is registered. If there is none, sensor is left as
    // it was, and onStop unregisters only when it is non-null.
    for (Sensor aSensor : sensors)
    {
      if (aSensor.getType() == Sensor.TYPE_ACCELEROMETER)
      {
        sensor = aSensor;
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        break;
      }
    }
  }

  @Override
  protected void onStop()
  {
    // The finally block makes sure super.onStop runs even if unregistering throws.
    try
    {
      if (sensorManager != null && sensor != null)
      {
        sensorManager.unregisterListener(this, sensor);
      }
    }
    finally
    {
      super.onStop();
    }
  }

  public void onAccuracyChanged(Sensor sensor, int accuracy)
  {
  }

  /**
   * The total acceleration force, expressed in units of gravity, measured at the previous sensor event.
   */
  private double previousTotalForce = 0.0;

  public void onSensorChanged(SensorEvent event)
  {
    // A shake is detected when the total force drops back under the threshold
    double totalForce = 0.0;
    // Each axis is divided by standard gravity before squaring, so the result is the acceleration
    // magnitude in g. A phone at rest reading (0, 0, 9.81) gives 1.0.
    totalForce = totalForce + Math.pow(event.values[0] / SensorManager.GRAVITY_EARTH, 2.0);
    totalForce = totalForce + Math.pow(event.values[1] / SensorManager.GRAVITY_EARTH, 2.0);
    totalForce = totalForce + Math.pow(event.values[2] / SensorManager.GRAVITY_EARTH, 2.0);
    totalForce = Math.sqrt(totalForce);

    // The reload fires once, on the reading that drops back below 2.5 after a reading above it,
    // not on every strong reading. For example, 3.0 followed by 1.0 triggers it, while 3.0
    // followed by 2.8 does not.
    if (totalForce < 2.5 && previousTotalForce > 2.5)
    {
      reloadData = true;
      Toast.makeText(this, R.string.BasisList_toast_reloading, Toast.LENGTH_SHORT).show();
      refreshBusinessObjectsAndDisplayAndNotifyBusinessObjectsChanged(false);
    }

    // Kept for the comparison made on the next event.
    previousTotalForce = totalForce;
  }

  @Override
  public final AppPublics.BroadcastListener getBroadcastListener()
  {
    // A new listener is returned on each call, and it shows or hides the indeterminate progress
    // indicator as loading starts and stops.
    return new AppPublics.LoadingBroadcastListener(this)
    {
      @Override
      protected void onLoading(boolean enabled)
      {
        BasisListActivity.this.setProgressBarIndeterminateVisibility(enabled);
      }
    };
  }

  @Override
  public int getViewTypeCount()
  {
    // Matches the four types returned by HeteroItem.getType.
    return 4;
  }

  /**
   * Hook for subclasses, called last in onRetrieveDisplayObjects; empty by default.
   */
  protected void onRetrieveDisplayObjectsCustom()
  {
  }

  @Override
  public final void onRetrieveDisplayObjects()
  {
    super.onRetrieveDisplayObjects();

    getSmartListView().getListView().setScrollingCacheEnabled(false);
    getSmartListView().getListView().setBackgroundDrawable(getResources().getDrawable(R.drawable.national_geographic_background));

    // The saved mode is restored here using the same key the toggle command writes, with 0 (mixed
    // layouts) as the default.
    viewMode = getPreferences().getInt("BasisList_viewMode", 0);

    onRetrieveDisplayObjectsCustom();
  }

  @Override
  public List<StaticMenuCommand> getMenuCommands()
  {
    final List<StaticMenuCommand> menuCommands = new ArrayList<StaticMenuCommand>();
    menuCommands.add(new StaticMenuCommand(getString(R.string.menu_refresh), '1', 'r', R.drawable.ic_menu_refresh,
        new Commands.StaticEnabledExecutable()
        {
          public void run()
          {
            // Forces the next retrieval to reload the feed before the refresh is requested.
            reloadData = true;
            refreshBusinessObjectsAndDisplayAndNotifyBusinessObjectsChanged(false);
          }
        }));
    menuCommands.add(new StaticMenuCommand(getString(R.string.BasisList_menu_changeView), '2', 'v', android.R.drawable.ic_menu_view,
        new Commands.StaticEnabledExecutable()
        {
          public void run()
          {
            // We change the view mode
            viewMode = viewMode == 0 ? 1 : 0;
            // The new mode is committed at once, so it is restored the next time
            // onRetrieveDisplayObjects runs. The toggle maps 0 to 1 and any other value to 0.
            final SharedPreferences.Editor editor = getPreferences().edit();
            editor.putInt("BasisList_viewMode", viewMode);
            editor.commit();
            refreshBusinessObjectsAndDisplayAndNotifyBusinessObjectsChanged(true);
          }
        }));
    return menuCommands;
  }

}
