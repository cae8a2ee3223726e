/*
 * Binds downloaded images into the views of one SmartGallery. A loading placeholder is always
 * offered, and it is set only when specs are given. A freshly downloaded bitmap cross-fades in
 * from that placeholder, while a bitmap that was not downloaded is set at once. Each drawable swap
 * that goes through the gallery is wrapped in discardLayoutRequests(true/false), so the image
 * change does not make the gallery lay itself out again.
 */
package com.talvovel.smarties.module.gallery;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import com.talvovel.droid4me.ext.download.AdvancedImageDownloader;
import com.talvovel.droid4me.ext.widget.SmartGallery;
import com.talvovel.droid4me.graphics.drawable.BasicBitmapDrawable;
import com.talvovel.smarties.SmartiesApplication;

/**
 * Displays images, when they are retrieved, in a fade in followed with a temporary loading
 * placeholder image, if any, before that.
 * 
 */
public class GalleryImageDownloadInstructions
    extends SmartiesApplication.CacheInstructions
{

  private final SmartGallery gallery;

  public GalleryImageDownloadInstructions(SmartGallery gallery)
  {
    this.gallery = gallery;
  }

  @Override
  public boolean hasTemporaryImage(String imageUid, Object imageSpecs)
  {
    return true;
  }

  @Override
  public void onBindTemporaryImage(ImageView imageView, String imageUid, Object imageSpecs)
  {
    if (imageSpecs != null)
    {
      gallery.discardLayoutRequests(true);
      // The specs must be TemporaryAndNoImageSpecs; their loadingImageResourceId is the
      // placeholder.
      imageView.setImageResource(((AdvancedImageDownloader.TemporaryAndNoImageSpecs) imageSpecs).loadingImageResourceId);
      gallery.discardLayoutRequests(false);
    }
  }

  @Override
  public boolean onBindImage(boolean downloaded, ImageView imageView, Bitmap bitmap, String imageUid, Object imageSpecs)
  {
    if (downloaded == true)
    {
      if (imageSpecs != null)
      {
        // The first layer is the same loading resource as the placeholder, so the fade starts from
        // what is already shown.
        TransitionDrawable transition = new TransitionDrawable(new Drawable[] {
            imageView.getResources().getDrawable(((AdvancedImageDownloader.TemporaryAndNoImageSpecs) imageSpecs).loadingImageResourceId), new BitmapDrawable(bitmap)
        });
        gallery.discardLayoutRequests(true);
        transition.setCrossFadeEnabled(true);
        imageView.setImageDrawable(transition);
        gallery.discardLayoutRequests(false);
        // Started after the drawable is set and layout requests are restored, with a 500 ms fade.
        transition.startTransition(500);
      }
      else
      {
        // Without specs there is no placeholder to fade from, so the bitmap is set directly.
        imageView.setImageBitmap(bitmap);
      }
    }
    else
    {
      gallery.discardLayoutRequests(true);
      // A bitmap that was not downloaded is shown at once, with no fade.
      imageView.setImageDrawable(new BasicBitmapDrawable(bitmap));
      gallery.discardLayoutRequests(false);
    }
    return true;
  }

}
