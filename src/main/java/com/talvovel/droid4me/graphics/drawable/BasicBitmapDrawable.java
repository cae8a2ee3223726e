package com.talvovel.droid4me.graphics.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A light drawable which paints its bitmap into its bounds, and whose intrinsic size is the size of
 * the bitmap. It may be shared by several views.
 */
public class BasicBitmapDrawable
    extends Drawable
{

  /**
   * The bitmap painted.
   */
  private final Bitmap bitmap;

  /**
   * Carries the alpha and the color filter.
   */
  private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

  public BasicBitmapDrawable(Bitmap bitmap)
  {
    this.bitmap = bitmap;
  }

  @Override
  public void draw(Canvas canvas)
  {
    canvas.drawBitmap(bitmap, null, getBounds(), paint);
  }

  @Override
  public int getIntrinsicWidth()
  {
    return bitmap.getWidth();
  }

  @Override
  public int getIntrinsicHeight()
  {
    return bitmap.getHeight();
  }

  @Override
  public void setAlpha(int alpha)
  {
    paint.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter)
  {
    paint.setColorFilter(colorFilter);
  }

  @Override
  public int getOpacity()
  {
    return PixelFormat.TRANSLUCENT;
  }

}
