package com.talvovel.droid4me.ext.download;

import android.widget.ImageView;

/**
 * The image downloader of the application, whose instructions may show a loading image while
 * downloading and a no-image when the download fails.
 */
public class AdvancedImageDownloader
    extends BasisImageDownloader
{

  /**
   * Created at the first {@link #getInstance()}, once the application has set the limits of
   * {@link ImageDownloader}.
   */
  private static volatile AdvancedImageDownloader instance;

  /**
   * The images specifications which name the loading image and the no-image.
   */
  public static class TemporaryAndNoImageSpecs
  {

    /**
     * The drawable resource shown while the image is downloaded.
     */
    public final int loadingImageResourceId;

    /**
     * The drawable resource shown when the image cannot be got.
     */
    public final int noImageResourceId;

    public TemporaryAndNoImageSpecs(int loadingImageResourceId, int noImageResourceId)
    {
      this.loadingImageResourceId = loadingImageResourceId;
      this.noImageResourceId = noImageResourceId;
    }

  }

  /**
   * Instructions which, when the images specifications are {@link TemporaryAndNoImageSpecs}, bind
   * the loading image while downloading and the no-image when the image cannot be got.
   */
  public abstract static class AdvancedAbstractInstructions
      extends BasisImageDownloader.AbstractInstructions
  {

    @Override
    public boolean hasTemporaryImage(String imageUid, Object imageSpecs)
    {
      return imageSpecs instanceof TemporaryAndNoImageSpecs;
    }

    @Override
    public void onBindTemporaryImage(ImageView imageView, String imageUid, Object imageSpecs)
    {
      if (imageSpecs instanceof TemporaryAndNoImageSpecs)
      {
        imageView.setImageResource(((TemporaryAndNoImageSpecs) imageSpecs).loadingImageResourceId);
      }
    }

    @Override
    public void onImageBound(boolean result, ImageView imageView, String imageUid, Object imageSpecs)
    {
      if (result == false && imageSpecs instanceof TemporaryAndNoImageSpecs)
      {
        imageView.setImageResource(((TemporaryAndNoImageSpecs) imageSpecs).noImageResourceId);
      }
    }

  }

  private AdvancedImageDownloader()
  {
  }

  public static AdvancedImageDownloader getInstance()
  {
    if (instance == null)
    {
      synchronized (AdvancedImageDownloader.class)
      {
        if (instance == null)
        {
          instance = new AdvancedImageDownloader();
        }
      }
    }
    return instance;
  }

}
