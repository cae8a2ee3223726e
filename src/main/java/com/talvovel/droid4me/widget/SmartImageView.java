package com.talvovel.droid4me.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view which may keep a ratio between its height and its width, and which reports the
 * changes of its size.
 */
public class SmartImageView
    extends ImageView
{

  /**
   * The height divided by the width; zero or less for none.
   */
  private float ratio = -1;

  /**
   * Told of each change of the size.
   */
  private SmartImageView.OnSizeChangedListener onSizeChangedListener;

  /**
   * Told when the size of the view changes.
   */
  public interface OnSizeChangedListener
  {

    void onSizeChanged(SmartImageView view, int width, int height, int oldWidth, int oldHeight);

  }

  public SmartImageView(Context context)
  {
    super(context);
  }

  public SmartImageView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  /**
   * @param ratio
   *          the height divided by the width, for instance 0.5625 for 16:9; -1 for none
   */
  public void setRatio(float ratio)
  {
    this.ratio = ratio;
  }

  public void setOnSizeChangedListener(SmartImageView.OnSizeChangedListener onSizeChangedListener)
  {
    this.onSizeChangedListener = onSizeChangedListener;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    if (ratio > 0)
    {
      setMeasuredDimension(getMeasuredWidth(), (int) (getMeasuredWidth() * ratio));
    }
  }

  @Override
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
  {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    if (onSizeChangedListener != null)
    {
      onSizeChangedListener.onSizeChanged(this, width, height, oldWidth, oldHeight);
    }
  }

}
