/*
 * Base cover-flow gallery: subclasses supply the image count, the image URLs and the click
 * handling, while this class sizes the images from a screen ratio, downloads them with a
 * reflection and can scroll on device tilt. The ratio comes from the saved state or the launching
 * intent, gets a default per orientation in onSynchronizeDisplayObjects, and is stepped by the
 * menu through changeRatio, which refreshes the display. Views are found in
 * onRetrieveDisplayObjects, listeners attached in onFulfillDisplayObjects, and the adapter built
 * in onSynchronizeDisplayObjects, which needs coverFlow already set. The orientation sensor is
 * registered in onStart and unregistered in onStop, and its readings fling the gallery only while
 * the preference-backed sensorEnabled flag is true.
 */
package com.talvovel.smarties.module.gallery;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.SmartActivity;
import com.talvovel.droid4me.cache.Persistence;
import com.talvovel.droid4me.ext.download.AdvancedImageDownloader;
import com.talvovel.droid4me.ext.download.BasisImageDownloader;
import com.talvovel.droid4me.ext.widget.SmartAdapterView;
import com.talvovel.droid4me.ext.widget.SmartGallery;
import com.talvovel.droid4me.framework.Commands;
import com.talvovel.droid4me.framework.LifeCycle;
import com.talvovel.droid4me.graphics.drawable.BasicBitmapDrawable;
import com.talvovel.droid4me.menu.StaticMenuCommand;
import com.talvovel.droid4me.util.BitmapToolbox;
import com.talvovel.smarties.Constants;
import com.talvovel.smarties.R;
import com.talvovel.smarties.SmartiesApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides a basis to display an images gallery.
 * 
 */
abstract class BasisGalleryActivity
    extends SmartActivity
    implements LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy, AppPublics.SendLoadingIntent, AppPublics.BroadcastListenerProvider, SensorEventListener
{

  protected CoverFlow coverFlow;

  /**
   * Set by the selection listener to the raw adapter position, which can reach ten times the image
   * count; take it modulo getImagesCount to get an image index.
   */
  protected int selectedIndex;

  private ProgressBar progress;

  /**
   * Shared by every adapter view: each download gets its reflection drawn in and is re-encoded as
   * JPEG at quality 80 before caching, so the cache holds the reflected image, not the raw
   * download.
   */
  private final BasisImageDownloader.AbstractInstructions imageInstructions = new SmartiesApplication.CacheInstructions()
  {

    public InputStream onInputStreamDownloaded(String imageUid, Object imageSpecs, String url, InputStream inputStream)
    {
      final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
      final Bitmap bitmapWithReflect = coverFlow.computeReflectedBitmap(bitmap);
      final ByteArrayOutputStream outputStream = new ByteArrayOutputStream(8192);
      try
      {
        bitmapWithReflect.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
        final ByteArrayInputStream newInputStream = new ByteArrayInputStream(outputStream.toByteArray());
        // The re-encoded bytes are cached under the download URL, and the stream returned by the
        // cache replaces the original one.
        return Persistence.getInstance(1).cacheInputStream(url, newInputStream);
      }
      finally
      {
        try
        {
          outputStream.close();
        }
        catch (IOException exception)
        {
          // We do not care that much
        }
      }
    }

    public boolean onBindImage(boolean downloaded, ImageView imageView, Bitmap bitmap, String imageUid, Object imageSpecs)
    {
      // Layout requests are discarded only while the drawable is swapped; the flag must be reset
      // to false afterwards or later layout requests would keep being discarded.
      coverFlow.discardLayoutRequests(true);
      imageView.setImageDrawable(new BasicBitmapDrawable(bitmap));
      coverFlow.discardLayoutRequests(false);
      return true;
    }
  };

  public final static String RATIO = "ratio";

  /**
   * The value -1 means no ratio chosen yet, and onSynchronizeDisplayObjects then picks 0.5 in
   * landscape or 0.75 in portrait. changeRatio only recognises the steps 1, 0.75, 0.5, 0.33 and
   * 0.2.
   */
  private float ratio = -1;

  /**
   * Image size without its reflection, recomputed on each synchronization and used both for the
   * view layout and in the resize URL.
   */
  private int imageHeight;

  private int imageWidth;

  private Sensor sensor;

  private SensorManager sensorManager;

  /**
   * Index into the orientation sensor values, fixed once in onCreate: DATA_Y when the orientation
   * matches portrait, DATA_Z otherwise.
   */
  private int pitchOrRollIndex;

  protected boolean sensorEnabled = false;

  public float getRatio()
  {
    return ratio;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    final int orientation = getWindowManager().getDefaultDisplay().getOrientation();
    pitchOrRollIndex = orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? SensorManager.DATA_Y : SensorManager.DATA_Z;
    // A saved ratio takes precedence over the one passed in the launching intent, so a zoom picked
    // from the menu survives recreation; with neither, -1 is kept.
    if (savedInstanceState != null)
    {
      ratio = savedInstanceState.getFloat(RATIO);
    }
    else
    {
      ratio = getIntent().getFloatExtra(RATIO, -1);
    }
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putFloat(RATIO, ratio);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    final List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
    // Only the first orientation-type sensor is registered; if none exists, sensor stays null and
    // onStop skips unregistering.
    for (Sensor aSensor : sensors)
    {
      if (aSensor.getType() == Sensor.TYPE_ORIENTATION)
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
    try
    {
      // super.onStop sits in finally so it still runs if unregistering throws.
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

  public void onSensorChanged(SensorEvent event)
  {
    if (sensorEnabled == true)
    {
      final float pitchOrRoll = event.values[pitchOrRollIndex];
      // Readings within 5 of level are ignored as a dead zone; beyond it the angle is scaled by
      // -100 into a horizontal fling velocity, e.g. 12 gives -1200 and -8 gives 800.
      if (Math.abs(pitchOrRoll) > 5)
      {
        final int xVelocity = (int) (-pitchOrRoll * 100);
        coverFlow.onFling(null, null, xVelocity, 0);
      }
    }

  }

  public AppPublics.BroadcastListener getBroadcastListener()
  {
    return new AppPublics.LoadingBroadcastListener(this)
    {

      @Override
      protected void onLoading(boolean isLoading)
      {
        // The progress bar is only looked up in onRetrieveDisplayObjects, so a loading notice can
        // arrive while it is still null.
        if (progress != null)
        {
          progress.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
        }
      }
    };
  }

  public void onRetrieveDisplayObjects()
  {
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.gallery);

    coverFlow = (CoverFlow) findViewById(R.id.coverFlow);
    coverFlow.setMaxZoom(-100);
    coverFlow.setCallbackDuringFling(false);
    coverFlow.setCallbackOnUnselectedItemClick(false);
    progress = (ProgressBar) findViewById(R.id.progress);
    // Reads the tilt toggle under the same preference key the menu command writes, defaulting to
    // off.
    sensorEnabled = getPreferences().getBoolean("BasisGallery_sensorEnabled", false);
  }

  public void onFulfillDisplayObjects()
  {
    coverFlow.setOnItemClickListener(new SmartAdapterView.OnItemClickListener()
    {

      @Override
      public void onItemClick(SmartAdapterView<?> parent, View view, int position, long id)
      {
        // The position passed on is the raw adapter position, so subclasses can receive values
        // beyond getImagesCount because the adapter repeats the images.
        onImageClicked(position);
      }
    });
    coverFlow.setOnItemSelectedListener(new SmartAdapterView.OnItemSelectedListener()
    {

      public void onItemSelected(SmartAdapterView<?> parent, View view, int position, long id)
      {
        selectedIndex = position;
      }

      public void onNothingSelected(SmartAdapterView<?> parent)
      {
      }
    });
  }

  @Override
  public void onSynchronizeDisplayObjects()
  {
    final int screenHeight = getResources().getDisplayMetrics().heightPixels;
    final int screenWidth = getResources().getDisplayMetrics().widthPixels;

    final boolean isLandscape = screenWidth > screenHeight;

    if (ratio == -1)
    {
      ratio = isLandscape == true ? 0.5f : 0.75f;
    }

    // The ratio scales the screen size: on a 480x800 portrait screen with ratio 0.75, basisHeight
    // is 600 and basisWidth 360.
    final int basisHeight = (int) (screenHeight * ratio);
    final int basisWidth = (int) (screenWidth * ratio);

    // In portrait the width is 66% of basisWidth and the height is that width over 1.584, e.g.
    // basisWidth 360 gives imageWidth 237 and imageHeight 150. In landscape the height shrinks so
    // that image plus reflection fit in basisHeight: basisHeight 240 has a reflected height of
    // 323, so imageHeight is 240 × 240 / 323 = 178 and imageWidth 1.584 × 240 × 240 / 323 = 282.
    imageHeight = (int) (isLandscape == true ? basisHeight * basisHeight / coverFlow.getReflectedImageHeight(basisHeight) : basisWidth * 0.66 / 1.584f);
    imageWidth = (int) (isLandscape == true ? 1.584f * basisHeight * basisHeight / coverFlow.getReflectedImageHeight(basisHeight) : basisWidth * 0.66);

    // A placeholder is built once per synchronization by stretching a bundled drawable to the
    // image size, turning it grey and reflecting it; every newly created view shows it until its
    // download is bound.
    final Bitmap temporaryRawBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sparceclds);
    final Matrix matrix = new Matrix();
    matrix.postScale((float) imageWidth / temporaryRawBitmap.getWidth(), (float) imageHeight / temporaryRawBitmap.getHeight());
    final Bitmap resizedBitmap = Bitmap.createBitmap(temporaryRawBitmap, 0, 0, temporaryRawBitmap.getWidth(), temporaryRawBitmap.getHeight(), matrix, true);
    final Bitmap temporaryReflectedBitmap = coverFlow.computeReflectedBitmap(BitmapToolbox.turnToGrayScale(resizedBitmap));
    final BasicBitmapDrawable temporaryBasicDrawable = new BasicBitmapDrawable(temporaryReflectedBitmap);

    coverFlow.setAdapter(new BaseAdapter()
    {

      public int getCount()
      {
        // The images are repeated, so as to simulate an infinite scrollable mode
        return getImagesCount() * 10;
      }

      public Object getItem(int position)
      {
        // The modulo maps the repeated positions back onto real images: with 7 images, position 23
        // serves image 2.
        return getImageUrl(position % getImagesCount());
      }

      public long getItemId(int position)
      {
        return position;
      }

      public View getView(int position, View convertView, ViewGroup parent)
      {
        ImageView imageView;

        if (convertView == null)
        {
          imageView = new ImageView(parent.getContext());
          imageView.setScaleType(ImageView.ScaleType.MATRIX);
          imageView.setImageDrawable(temporaryBasicDrawable);
          // The layout height includes the reflection, not just imageHeight.
          imageView.setLayoutParams(new SmartGallery.LayoutParams(imageWidth, coverFlow.getReflectedImageHeight(imageHeight)));
        }
        else
        {
          imageView = (ImageView) convertView;
        }
        // Recycled views are re-requested for their new position. The URL carries the current
        // imageWidth and imageHeight, so a ratio change yields differently sized downloads.
        AdvancedImageDownloader.getInstance().get(imageView, Constants.computeResizeImageUrl(getImageUrl(position % getImagesCount()), imageWidth, imageHeight),
            null, getHandler(), imageInstructions);
        return imageView;
      }
    });
  }

  @Override
  public List<StaticMenuCommand> getMenuCommands()
  {
    final List<StaticMenuCommand> commands = new ArrayList<StaticMenuCommand>();
    commands.add(new StaticMenuCommand(R.string.Gallery_smaller, '1', 's', R.drawable.ic_menu_unzoom, new Commands.StaticExecutable()
    {

      public void run()
      {
        changeRatio(false);
      }

      @Override
      public boolean isEnabled()
      {
        // Shrinking is offered only above the 0.2 floor and enlarging only below 1, matching the
        // two ends of the ladder in changeRatio.
        return ratio > 0.2f;
      }
    }));
    commands.add(new StaticMenuCommand(R.string.Gallery_larger, '2', 'l', android.R.drawable.ic_menu_zoom, new Commands.StaticExecutable()
    {

      public void run()
      {
        changeRatio(true);
      }

      @Override
      public boolean isEnabled()
      {
        return ratio < 1f;
      }
    }));
    commands.add(new StaticMenuCommand(R.string.BasisList_menu_sensor, '3', 'a', android.R.drawable.ic_menu_compass,
        new Commands.StaticEnabledExecutable()
        {

          public void run()
          {
            // Flips tilt scrolling and commits it at once under the key read in
            // onRetrieveDisplayObjects, so the choice persists across launches.
            sensorEnabled = sensorEnabled == true ? false : true;
            final SharedPreferences.Editor editor = getPreferences().edit();
            editor.putBoolean("BasisGallery_sensorEnabled", sensorEnabled);
            editor.commit();
            Toast.makeText(getApplicationContext(), sensorEnabled == true ? R.string.BasisList_toast_sensorEnabled : R.string.BasisList_toast_sensorDisabled,
                Toast.LENGTH_LONG).show();
          }
        }));
    return commands;
  }

  /**
   * Moves the ratio one step along 1, 0.75, 0.5, 0.33, 0.2, clamping at both ends: shrinking from
   * 0.5 gives 0.33, while shrinking from 0.2 stays at 0.2. A ratio off this ladder, such as one
   * from the intent, is left unchanged.
   */
  protected void changeRatio(boolean up)
  {
    if (ratio == 1f)
    {
      ratio = up == true ? 1f : 0.75f;
    }
    else if (ratio == 0.75f)
    {
      ratio = up == true ? 1f : 0.5f;
    }
    else if (ratio == 0.5f)
    {
      ratio = up == true ? 0.75f : 0.33f;
    }
    else if (ratio == 0.33f)
    {
      ratio = up == true ? 0.5f : 0.2f;
    }
    else if (ratio == 0.2f)
    {
      ratio = up == true ? 0.33f : 0.2f;
    }
    // The refresh runs even when the ratio did not change, and rebuilds the image sizes and the
    // adapter from the current ratio.
    refreshBusinessObjectsAndDisplay();
  }

  /**
   * Gives the number of images available in the gallery.
   * 
   * @return a {@code 0} value or greater.
   */
  protected abstract int getImagesCount();

  /**
   * Gives the URL of the image that will be displayed.
   * 
   * @param index
   *          the index of the image for which the URL is given
   * @return the URL of the image
   */
  protected abstract String getImageUrl(int index);

  /**
   * Is called when the image located under {@code index} is clicked.
   * 
   * @param index
   *          the index of the image in the gallery
   */
  protected abstract void onImageClicked(int index);

}
