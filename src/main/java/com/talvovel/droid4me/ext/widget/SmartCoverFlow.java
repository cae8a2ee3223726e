package com.talvovel.droid4me.ext.widget;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;

/**
 * A gallery which shows its children as a cover flow: the child at the centre faces the viewer and
 * is zoomed, the others turn away.
 */
public class SmartCoverFlow
    extends SmartGallery
{

  /**
   * The angle, in degrees, of the children one child width or more away from the centre.
   */
  private static final float MAX_ROTATION_ANGLE = 60f;

  /**
   * Moves the children in depth.
   */
  private final Camera camera = new Camera();

  /**
   * The depth of the child at the centre, which fades to none one child width away: a negative
   * value brings it nearer, so bigger.
   */
  private int maxZoom = -120;

  public SmartCoverFlow(Context context)
  {
    super(context);
    setStaticTransformationsEnabled(true);
  }

  public SmartCoverFlow(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    setStaticTransformationsEnabled(true);
  }

  public SmartCoverFlow(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    setStaticTransformationsEnabled(true);
  }

  /**
   * @param maxZoom
   *          the depth of the child at the centre; negative values zoom it in
   */
  public void setMaxZoom(int maxZoom)
  {
    this.maxZoom = maxZoom;
  }

  @Override
  protected boolean getChildStaticTransformation(View child, Transformation transformation)
  {
    super.getChildStaticTransformation(child, transformation);
    final int childWidth = child.getWidth();
    final int childHeight = child.getHeight();
    if (childWidth == 0)
    {
      return true;
    }
    final int center = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
    // -1 on the left of the centre, 1 on the right, 0 at the centre
    final float offset = Math.max(-1f, Math.min(1f, (child.getLeft() + childWidth / 2 - center) / (float) childWidth));
    transformation.setTransformationType(Transformation.TYPE_BOTH);
    final Matrix matrix = transformation.getMatrix();
    camera.save();
    camera.translate(0, 0, maxZoom * (1f - Math.abs(offset)));
    camera.rotateY(-offset * MAX_ROTATION_ANGLE);
    camera.getMatrix(matrix);
    camera.restore();
    matrix.preTranslate(-childWidth / 2f, -childHeight / 2f);
    matrix.postTranslate(childWidth / 2f, childHeight / 2f);
    return true;
  }

}
