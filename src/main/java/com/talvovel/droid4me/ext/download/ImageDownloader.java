package com.talvovel.droid4me.ext.download;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The basis of the image downloaders: it keeps the bitmaps in memory, within the limits the
 * application sets before the downloader is first created.
 */
public abstract class ImageDownloader
{

  /**
   * Set to false by the application: the bitmaps are kept in memory through strong references.
   */
  public static boolean USE_REFERENCES = false;

  /**
   * Above this number of bytes of bitmaps in memory, the least recently used ones are forgotten.
   */
  public static long MAX_MEMORY_IN_BYTES = 4 * 1024 * 1024;

  /**
   * The number of bytes of bitmaps that are left in memory once the least recently used have been
   * forgotten.
   */
  public static long LOW_LEVEL_MEMORY_WATER_MARK_IN_BYTES = 2 * 1024 * 1024;

  /**
   * The value of {@link #MAX_MEMORY_IN_BYTES} when this downloader was created.
   */
  private final long maxMemoryInBytes;

  /**
   * The value of {@link #LOW_LEVEL_MEMORY_WATER_MARK_IN_BYTES} when this downloader was created.
   */
  private final long lowLevelMemoryWaterMarkInBytes;

  /**
   * The bitmaps in memory by image UID, the least recently used first.
   */
  private final LinkedHashMap<String, CachedBitmap> bitmaps = new LinkedHashMap<String, CachedBitmap>(16, 0.75f, true);

  /**
   * The number of bytes of the bitmaps in memory.
   */
  private long memoryInBytes;

  /**
   * A bitmap in memory, with its size in bytes.
   */
  private static final class CachedBitmap
  {

    /**
     * The bitmap.
     */
    private final Bitmap bitmap;

    /**
     * The size of the bitmap in bytes.
     */
    private final long sizeInBytes;

    private CachedBitmap(Bitmap bitmap, long sizeInBytes)
    {
      this.bitmap = bitmap;
      this.sizeInBytes = sizeInBytes;
    }

  }

  protected ImageDownloader()
  {
    maxMemoryInBytes = MAX_MEMORY_IN_BYTES;
    lowLevelMemoryWaterMarkInBytes = LOW_LEVEL_MEMORY_WATER_MARK_IN_BYTES;
  }

  /**
   * @return the bitmap in memory for the image UID, or null when there is none
   */
  protected final synchronized Bitmap getBitmap(String imageUid)
  {
    final CachedBitmap cachedBitmap = bitmaps.get(imageUid);
    return cachedBitmap == null ? null : cachedBitmap.bitmap;
  }

  /**
   * Keeps the bitmap in memory, then forgets the least recently used ones if the limit is exceeded.
   */
  protected final synchronized void putBitmap(String imageUid, Bitmap bitmap)
  {
    final long sizeInBytes = (long) bitmap.getRowBytes() * bitmap.getHeight();
    final CachedBitmap previous = bitmaps.put(imageUid, new CachedBitmap(bitmap, sizeInBytes));
    if (previous != null)
    {
      memoryInBytes -= previous.sizeInBytes;
    }
    memoryInBytes += sizeInBytes;
    if (memoryInBytes > maxMemoryInBytes)
    {
      final Iterator<Map.Entry<String, CachedBitmap>> iterator = bitmaps.entrySet().iterator();
      while (memoryInBytes > lowLevelMemoryWaterMarkInBytes && iterator.hasNext() == true)
      {
        memoryInBytes -= iterator.next().getValue().sizeInBytes;
        iterator.remove();
      }
    }
  }

}
