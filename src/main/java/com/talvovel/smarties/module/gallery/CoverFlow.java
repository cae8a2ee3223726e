/*
 * Cover-flow widget that draws each image with a reflection below it, separated by a fixed 4-pixel
 * gap and scaled by a 0.33 ratio. Reflections are computed through BitmapToolbox, and the two
 * computeOrGetReflectedImage variants memoize them by drawable resource id or by a caller-given
 * image id, in maps that live as long as the view.
 */
package com.talvovel.smarties.module.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import com.talvovel.droid4me.ext.widget.SmartCoverFlow;
import com.talvovel.droid4me.util.BitmapToolbox;

import java.util.Hashtable;
import java.util.Map;

/**
 * Displays the gallery with a reflection effect generated for each image.
 * 
 */
public final class CoverFlow
    extends SmartCoverFlow
{

  /**
   * Entries in both maps are never removed, so each reflection is computed once per view instance;
   * Hashtable rejects null keys, so image ids must not be null.
   */
  private final Map<Integer, Bitmap> reflectedImagesByResouceIdMap;

  private final Map<String, Bitmap> reflectedImagesByImageIdMap;

  private final int reflectionGap = 4;

  private final float reflectionRatio = 0.33f;

  public CoverFlow(Context context)
  {
    super(context);
    reflectedImagesByResouceIdMap = new Hashtable<Integer, Bitmap>();
    reflectedImagesByImageIdMap = new Hashtable<String, Bitmap>();
  }

  public CoverFlow(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    reflectedImagesByResouceIdMap = new Hashtable<Integer, Bitmap>();
    reflectedImagesByImageIdMap = new Hashtable<String, Bitmap>();
  }

  public CoverFlow(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    reflectedImagesByResouceIdMap = new Hashtable<Integer, Bitmap>();
    reflectedImagesByImageIdMap = new Hashtable<String, Bitmap>();
  }

  public int getReflectedImageHeight(int imageHeight)
  {
    // Height of image plus reflection plus gap: a 150-pixel image gives (int)(150 × 1.33) + 4 =
    // 199 + 4 = 203.
    return (int) (imageHeight * (1f + reflectionRatio)) + reflectionGap;
  }

  protected final Bitmap computeOrGetReflectedImage(int imageResourceId)
  {
    Bitmap reflectedImage = reflectedImagesByResouceIdMap.get(imageResourceId);
    if (reflectedImage == null)
    {
      final Bitmap originalImage = BitmapFactory.decodeResource(getResources(), imageResourceId);
      reflectedImage = computeReflectedBitmap(originalImage);
      reflectedImagesByResouceIdMap.put(imageResourceId, reflectedImage);
    }
    return reflectedImage;
  }

  protected final Bitmap computeOrGetReflectedImage(Bitmap originalImage, String imageId)
  {
    // A cache hit returns the stored bitmap even if originalImage differs, so an id must always
    // stand for the same image content.
    Bitmap reflectedImage = reflectedImagesByImageIdMap.get(imageId);
    if (reflectedImage == null)
    {
      reflectedImage = computeReflectedBitmap(originalImage);
      reflectedImagesByImageIdMap.put(imageId, reflectedImage);
    }
    return reflectedImage;
  }

  protected final Bitmap computeReflectedBitmap(Bitmap originalImage)
  {
    return BitmapToolbox.computeReflectedBitmap(originalImage, reflectionRatio, reflectionGap);
  }

}
