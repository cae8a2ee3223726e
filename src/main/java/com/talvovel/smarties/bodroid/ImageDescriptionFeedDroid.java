/*
 * Wraps a feed business object together with an activity so the feed can be shared through the
 * system chooser or turned into the device wallpaper. share builds a plain-text send intent whose
 * text carries the feed title and a URL: the image URL for ordinary feeds, or the article link for
 * NationalGeographicFeed instances. setAsWallpaper shows a start toast, then, on the low-priority
 * pool, downloads a copy resized to the wallpaper size, stamps a logo near its bottom-right corner
 * and applies it, posting the success toast or failure dialog through runOnUiThread.
 */
package com.talvovel.smarties.bodroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.Toast;

import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.ext.download.AdvancedImageDownloader;
import com.talvovel.droid4me.util.BitmapToolbox;
import com.talvovel.smarties.Constants;
import com.talvovel.smarties.R;
import com.talvovel.smarties.bo.ImageDescriptionFeed;
import com.talvovel.smarties.bo.NationalGeographicFeed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Gathers the Droid related features of the {@link ImageDescriptionFeed} Business Object.
 * 
 */
public final class ImageDescriptionFeedDroid
{

  public final ImageDescriptionFeed businessObject;

  private final Activity activity;

  public ImageDescriptionFeedDroid(Activity activity, ImageDescriptionFeed businessObject)
  {
    this.activity = activity;
    this.businessObject = businessObject;
  }

  /**
   * Starts a chooser activity intent that will share the feed, either as a photo or as an article. The content is
   * already filled, so that the user has literally nothing to do.
   * 
   * @param withTitle
   *          Indicates whether a subject should be set and the "send" body used. If {@code false}, only the "share"
   *          text is set.
   */
  public void share(boolean withTitle)
  {
    final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
    sharingIntent.setType("text/plain");
    // Any feed that is not a NationalGeographicFeed counts as a photo and is shared by its image
    // URL; the cast to NationalGeographicFeed below is reached only when isPhoto is false.
    final boolean isPhoto = !(businessObject instanceof NationalGeographicFeed);
    // With a title, a subject extra is added and the send body strings are used; without, only the
    // share text is set. Each format string receives the title first, then the URL.
    if (withTitle == true)
    {
      sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(R.string.ImageDescriptionFeed_sendSubject));
      sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, activity.getString(
          isPhoto ? R.string.ImageDescriptionFeed_sendPhotoBody : R.string.ImageDescriptionFeed_sendArticleBody, businessObject.title,
          isPhoto ? businessObject.imageUrl : ((NationalGeographicFeed) businessObject).getLinkUrl()));
    }
    else
    {
      sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, activity.getString(
          isPhoto ? R.string.ImageDescriptionFeed_sharePhoto : R.string.ImageDescriptionFeed_shareArticle, businessObject.title,
          isPhoto ? businessObject.imageUrl : ((NationalGeographicFeed) businessObject).getLinkUrl()));
    }
    activity.startActivity(Intent.createChooser(sharingIntent, activity.getString(R.string.share)));
  }

  /**
   * Sets the current picture as the phone's wallpaper.
   */
  public void setAsWallpaper(Handler handler)
  {
    Toast.makeText(activity, R.string.ImageDescriptionFeed_toast_wallpaperStart, Toast.LENGTH_LONG).show();
    AppPublics.LOW_PRIORITY_THREAD_POOL.execute(activity, new Runnable()
    {

      public void run()
      {
        // When no positive desired minimum is reported, the default display size is used instead,
        // e.g. a desired width of 0 on a 480-pixel-wide display yields 480.
        final int wallpaperWidth = activity.getWallpaperDesiredMinimumWidth() > 0 ? activity.getWallpaperDesiredMinimumWidth() : activity.getWindowManager()
            .getDefaultDisplay().getWidth();
        final int wallpaperHeight = activity.getWallpaperDesiredMinimumHeight() > 0 ? activity.getWallpaperDesiredMinimumHeight() : activity.getWindowManager()
            .getDefaultDisplay().getHeight();
        // A null view is passed because the downloaded image is applied as wallpaper rather than
        // bound to a widget; the URL is rewritten to request the size computed above.
        AdvancedImageDownloader.getInstance().get(null, Constants.computeResizeImageUrl(businessObject.imageUrl, wallpaperWidth, wallpaperHeight), null, handler,
            new AdvancedImageDownloader.AdvancedAbstractInstructions()
            {
              @Override
              public InputStream onInputStreamDownloaded(String imageUid, Object imageSpecs, String imageUrl, InputStream inputSream)
              {
                final Bitmap originalBitmap = BitmapFactory.decodeStream(inputSream);
                final Bitmap logoBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.national_geographic_logo);
                // The logo sits flush with the right edge and 10 pixels above the bottom: for a
                // 480x800 image and a 100x40 logo its top-left corner lands at (380, 750).
                final Bitmap bitmap = BitmapToolbox.mergeBitmaps(originalBitmap, logoBitmap, originalBitmap.getWidth() - logoBitmap.getWidth(),
                    originalBitmap.getHeight() - logoBitmap.getHeight() - 10);
                try
                {
                  // setWallpaper can throw IOException; the success toast and the failure dialog
                  // both go through runOnUiThread so that they are created on the UI thread.
                  activity.setWallpaper(bitmap);
                  activity.runOnUiThread(new Runnable()
                  {
                    public void run()
                    {
                      Toast.makeText(activity, R.string.ImageDescriptionFeed_toast_wallpaperSuccess, Toast.LENGTH_SHORT).show();
                    }
                  });
                }
                catch (IOException exception)
                {
                  activity.runOnUiThread(new Runnable()
                  {
                    public void run()
                    {
                      new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.problem)
                          .setMessage(R.string.ImageDescriptionFeed_dialog_message_wallpaper).setPositiveButton(android.R.string.ok, null).setCancelable(true)
                          .show();
                    }
                  });
                }
                finally
                {
                  // The merged bitmap is recycled whether or not the wallpaper call succeeded,
                  // releasing its pixels; it must not be touched after this point.
                  bitmap.recycle();
                }
                return inputSream;
              }

              @Override
              public void onImageBound(boolean result, ImageView imageView, String imageUid, Object imageSpecs)
              {
                // A false result from the downloader shows the same wallpaper problem dialog as a
                // failed setWallpaper call.
                if (result == false)
                {
                  new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.problem)
                      .setMessage(R.string.ImageDescriptionFeed_dialog_message_wallpaper).setPositiveButton(android.R.string.ok, null).setCancelable(true).show();
                }
              }
            });
      }
    });
  }

}
