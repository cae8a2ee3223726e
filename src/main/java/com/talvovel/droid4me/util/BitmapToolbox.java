package com.talvovel.droid4me.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

/**
 * Builds new bitmaps out of existing ones; the bitmaps given are left untouched.
 */
public final class BitmapToolbox
{

  /**
   * @return a new bitmap: the background, with the overlay drawn over it at the given position
   */
  public static Bitmap mergeBitmaps(Bitmap background, Bitmap overlay, int left, int top)
  {
    final Bitmap bitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
    final Canvas canvas = new Canvas(bitmap);
    canvas.drawBitmap(background, 0, 0, null);
    canvas.drawBitmap(overlay, left, top, null);
    return bitmap;
  }

  /**
   * @return a new bitmap: the image, a transparent gap, then the bottom of the image upside down,
   *         fading out; its height is (int) (height * (1 + reflectionRatio)) + gap
   */
  public static Bitmap computeReflectedBitmap(Bitmap bitmap, float reflectionRatio, int gap)
  {
    final int width = bitmap.getWidth();
    final int height = bitmap.getHeight();
    final int totalHeight = (int) (height * (1f + reflectionRatio)) + gap;
    final int reflectionHeight = totalHeight - height - gap;
    final Bitmap result = Bitmap.createBitmap(width, totalHeight, Bitmap.Config.ARGB_8888);
    final Canvas canvas = new Canvas(result);
    canvas.drawBitmap(bitmap, 0, 0, null);
    if (reflectionHeight > 0)
    {
      final Matrix matrix = new Matrix();
      matrix.preScale(1, -1);
      final Bitmap reflection = Bitmap.createBitmap(bitmap, 0, height - reflectionHeight, width, reflectionHeight, matrix, false);
      canvas.drawBitmap(reflection, 0, height + gap, null);
      reflection.recycle();
      final Paint paint = new Paint();
      paint.setShader(new LinearGradient(0, height + gap, 0, totalHeight, 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
      canvas.drawRect(0, height + gap, width, totalHeight, paint);
    }
    return result;
  }

  /**
   * @return a new bitmap: the image in shades of gray
   */
  public static Bitmap turnToGrayScale(Bitmap bitmap)
  {
    final Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    final ColorMatrix colorMatrix = new ColorMatrix();
    colorMatrix.setSaturation(0);
    final Paint paint = new Paint();
    paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
    new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
    return result;
  }

}
