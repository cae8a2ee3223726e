package com.talvovel.droid4me.ext.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;
import com.talvovel.droid4me.ws.WSUriStreamParser;
import com.talvovel.droid4me.ws.WebServiceCaller;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Downloads images on its own threads and binds them to their {@link ImageView} through a
 * {@link Handler}, as {@link Instructions} tell.
 */
public class BasisImageDownloader
    extends ImageDownloader
{

  /**
   * The logger of this class.
   */
  private static final Logger log = LoggerFactory.getInstance(BasisImageDownloader.class);

  /**
   * The number of images downloaded at the same time.
   */
  private static final int DOWNLOAD_THREADS_COUNT = 3;

  /**
   * The image UID that each {@link ImageView} waits for: a download ending for another UID is not
   * bound to it, since the view has been reused meanwhile.
   */
  private final Map<ImageView, String> imageViewsUids = new WeakHashMap<ImageView, String>();

  /**
   * The threads of the downloads, kept apart from the other background tasks, which may wait.
   */
  private final ExecutorService downloadExecutor = Executors.newFixedThreadPool(DOWNLOAD_THREADS_COUNT, new ThreadFactory()
  {

    public Thread newThread(Runnable runnable)
    {
      final Thread thread = new Thread(runnable, "ImageDownloader");
      thread.setDaemon(true);
      thread.setPriority(Thread.MIN_PRIORITY);
      return thread;
    }

  });

  /**
   * Given to {@link Instructions#getInputStream(String, Object, String, InputStreamDownloadInstructor)}
   * about the download that follows when no stream is returned.
   */
  public interface InputStreamDownloadInstructor
  {

  }

  /**
   * What the downloader asks while it gets and binds an image. The methods which take an
   * {@link ImageView} are called on the thread of the handler, the others on a download thread.
   */
  public interface Instructions
  {

    /**
     * @return the stream of the image, or null to download the URL
     */
    InputStream getInputStream(String imageUid, Object imageSpecs, String url, BasisImageDownloader.InputStreamDownloadInstructor instructor)
        throws IOException;

    /**
     * Called after a download, and only then.
     * 
     * @return the stream from which the image is decoded
     */
    InputStream onInputStreamDownloaded(String imageUid, Object imageSpecs, String url, InputStream inputStream);

    /**
     * @return true if the image is bound by {@link #onBindLocalImage(ImageView, String, Object)},
     *         without any download
     */
    boolean hasLocalImage(String imageUid, Object imageSpecs);

    void onBindLocalImage(ImageView imageView, String imageUid, Object imageSpecs);

    /**
     * @return true if {@link #onBindTemporaryImage(ImageView, String, Object)} binds an image while
     *         the actual one is downloaded
     */
    boolean hasTemporaryImage(String imageUid, Object imageSpecs);

    void onBindTemporaryImage(ImageView imageView, String imageUid, Object imageSpecs);

    /**
     * @param downloaded
     *          true if the bitmap has just been got, false if it was in memory
     * @return true if the bitmap has been bound here, false to let the downloader bind it
     */
    boolean onBindImage(boolean downloaded, ImageView imageView, Bitmap bitmap, String imageUid, Object imageSpecs);

    /**
     * @param result
     *          true if the image has been bound, false if it could not be got
     */
    void onImageBound(boolean result, ImageView imageView, String imageUid, Object imageSpecs);

  }

  /**
   * Instructions with no stream of their own, no local image, and the bitmap bound by the
   * downloader.
   */
  public abstract static class AbstractInstructions
      implements BasisImageDownloader.Instructions
  {

    public InputStream getInputStream(String imageUid, Object imageSpecs, String url, BasisImageDownloader.InputStreamDownloadInstructor instructor)
        throws IOException
    {
      return null;
    }

    public boolean hasLocalImage(String imageUid, Object imageSpecs)
    {
      return false;
    }

    public void onBindLocalImage(ImageView imageView, String imageUid, Object imageSpecs)
    {
    }

    public boolean onBindImage(boolean downloaded, ImageView imageView, Bitmap bitmap, String imageUid, Object imageSpecs)
    {
      return false;
    }

  }

  protected BasisImageDownloader()
  {
  }

  /**
   * Binds the image of the UID, which is its URL, to the view: from memory at once when it is
   * there, otherwise once it has been got on a download thread. It may be called from any thread.
   * 
   * @param imageView
   *          null to only get the image, as the instructions tell, without decoding nor binding it:
   *          only a failure is then reported
   * @param handler
   *          the handler of the thread of the view
   */
  public void get(final ImageView imageView, final String imageUid, final Object imageSpecs, final Handler handler,
      final BasisImageDownloader.Instructions instructions)
  {
    if (imageView == null)
    {
      download(null, imageUid, imageSpecs, handler, instructions);
      return;
    }
    synchronized (imageViewsUids)
    {
      imageViewsUids.put(imageView, imageUid);
    }
    final Runnable preparation = new Runnable()
    {

      public void run()
      {
        if (instructions.hasLocalImage(imageUid, imageSpecs) == true)
        {
          instructions.onBindLocalImage(imageView, imageUid, imageSpecs);
          return;
        }
        final Bitmap bitmap = getBitmap(imageUid);
        if (bitmap != null)
        {
          bind(false, imageView, bitmap, imageUid, imageSpecs, instructions);
          return;
        }
        if (instructions.hasTemporaryImage(imageUid, imageSpecs) == true)
        {
          instructions.onBindTemporaryImage(imageView, imageUid, imageSpecs);
        }
        download(imageView, imageUid, imageSpecs, handler, instructions);
      }

    };
    if (handler.getLooper() == Looper.myLooper())
    {
      preparation.run();
    }
    else
    {
      handler.post(preparation);
    }
  }

  private void download(final ImageView imageView, final String imageUid, final Object imageSpecs, final Handler handler,
      final BasisImageDownloader.Instructions instructions)
  {
    downloadExecutor.execute(new Runnable()
    {

      public void run()
      {
        InputStream inputStream = null;
        InputStream downloadedInputStream = null;
        try
        {
          inputStream = instructions.getInputStream(imageUid, imageSpecs, imageUid, null);
          if (inputStream == null)
          {
            downloadedInputStream = WebServiceCaller.getInputStream(new WSUriStreamParser.UrlWithCallTypeAndBody(imageUid));
            inputStream = instructions.onInputStreamDownloaded(imageUid, imageSpecs, imageUid, downloadedInputStream);
          }
          if (imageView == null)
          {
            return;
          }
          final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
          if (bitmap == null)
          {
            throw new IOException("Cannot decode the image '" + imageUid + "'");
          }
          putBitmap(imageUid, bitmap);
          handler.post(new Runnable()
          {

            public void run()
            {
              if (isAwaited(imageView, imageUid) == true)
              {
                bind(true, imageView, bitmap, imageUid, imageSpecs, instructions);
              }
            }

          });
        }
        catch (Exception exception)
        {
          if (log.isWarnEnabled())
          {
            log.warn("Cannot get the image '" + imageUid + "'", exception);
          }
          handler.post(new Runnable()
          {

            public void run()
            {
              if (imageView == null || isAwaited(imageView, imageUid) == true)
              {
                instructions.onImageBound(false, imageView, imageUid, imageSpecs);
              }
            }

          });
        }
        finally
        {
          close(inputStream);
          close(downloadedInputStream);
        }
      }

    });
  }

  private boolean isAwaited(ImageView imageView, String imageUid)
  {
    synchronized (imageViewsUids)
    {
      final String awaitedImageUid = imageViewsUids.get(imageView);
      return imageUid == null ? awaitedImageUid == null : imageUid.equals(awaitedImageUid);
    }
  }

  private void bind(boolean downloaded, ImageView imageView, Bitmap bitmap, String imageUid, Object imageSpecs,
      BasisImageDownloader.Instructions instructions)
  {
    if (instructions.onBindImage(downloaded, imageView, bitmap, imageUid, imageSpecs) == false)
    {
      imageView.setImageBitmap(bitmap);
    }
    instructions.onImageBound(true, imageView, imageUid, imageSpecs);
  }

  private void close(InputStream inputStream)
  {
    if (inputStream != null)
    {
      try
      {
        inputStream.close();
      }
      catch (IOException exception)
      {
        // Nothing is left to read from it
      }
    }
  }

}
