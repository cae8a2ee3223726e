package com.talvovel.smarties.module.map;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about the Y axis between two angles, around a center point, while pushing it back
 * along the Z axis.
 */
public final class Rotate3dAnimation
    extends Animation
{

  /**
   * The angle at the start of the animation, in degrees.
   */
  private final float fromDegrees;

  /**
   * The angle at the end of the animation, in degrees.
   */
  private final float toDegrees;

  /**
   * The X coordinate of the rotation center.
   */
  private final float centerX;

  /**
   * The Y coordinate of the rotation center.
   */
  private final float centerY;

  /**
   * The largest translation along the Z axis.
   */
  private final float depthZ;

  /**
   * When true, the translation along the Z axis grows with time, otherwise it shrinks.
   */
  private final boolean reverse;

  /**
   * Computes the 3D transformation of each frame.
   */
  private final Camera camera = new Camera();

  public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ, boolean reverse)
  {
    this.fromDegrees = fromDegrees;
    this.toDegrees = toDegrees;
    this.centerX = centerX;
    this.centerY = centerY;
    this.depthZ = depthZ;
    this.reverse = reverse;
  }

  @Override
  protected void applyTransformation(float interpolatedTime, Transformation transformation)
  {
    final float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
    final Matrix matrix = transformation.getMatrix();
    camera.save();
    if (reverse == true)
    {
      camera.translate(0.0f, 0.0f, depthZ * interpolatedTime);
    }
    else
    {
      camera.translate(0.0f, 0.0f, depthZ * (1.0f - interpolatedTime));
    }
    camera.rotateY(degrees);
    camera.getMatrix(matrix);
    camera.restore();
    // The rotation takes place around the center, instead of the top-left corner
    matrix.preTranslate(-centerX, -centerY);
    matrix.postTranslate(centerX, centerY);
  }

}
