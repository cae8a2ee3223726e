package com.talvovel.smarties.module.map;

import static org.junit.Assert.assertEquals;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Transformation;

import com.talvovel.smarties.SmartiesHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The flip of the venues screen: Rotate3dAnimation turns the view about the Y axis through its
 * centre, pushed back as it turns.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Rotate3dAnimationTest.ProjectingCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class Rotate3dAnimationTest
{

  /**
   * The distance of the camera from the screen, as Android's Camera places it.
   */
  private static final float CAMERA_DISTANCE = 576f;

  /**
   * Robolectric's Camera computes nothing: this one projects a turn about the Y axis and a
   * translation along Z as Android's does, with save and restore.
   */
  @Implements(Camera.class)
  public static final class ProjectingCamera
  {

    private final Deque<float[]> saved = new ArrayDeque<float[]>();

    private float degrees;

    private float depth;

    @Implementation
    protected void __constructor__()
    {
    }

    @Implementation
    protected void save()
    {
      saved.push(new float[] { degrees, depth });
    }

    @Implementation
    protected void restore()
    {
      final float[] state = saved.pop();
      degrees = state[0];
      depth = state[1];
    }

    @Implementation
    protected void translate(float x, float y, float z)
    {
      depth += z;
    }

    @Implementation
    protected void rotateY(float deg)
    {
      degrees += deg;
    }

    @Implementation
    protected void getMatrix(Matrix matrix)
    {
      final double radians = Math.toRadians(degrees);
      matrix.setValues(new float[] { (float) Math.cos(radians), 0, 0, 0, 1, 0, (float) Math.sin(radians) / CAMERA_DISTANCE, 0,
          1 + depth / CAMERA_DISTANCE });
    }

  }

  @Before
  public void setUp()
      throws Exception
  {
    SmartiesHost.setUp();
  }

  /**
   * At its start and end the animation turns the view by its first and last angles about its centre,
   * pushed back by the depth at the start and not at the end, or the other way round when reversed.
   */
  @Test
  public void transformation()
  {
    final float pushedBack = 1 + 310f / CAMERA_DISTANCE;
    // A quarter turn forward: shrunk about the centre at the start, edge-on at the end
    final Rotate3dAnimation forward = new Rotate3dAnimation(0, 90, 160, 100, 310f, false);
    assertMaps(forward, 0, 160 + 100 / pushedBack, 100 + 50 / pushedBack);
    assertMaps(forward, 1, 160, 150);
    // The second half, reversed: edge-on at the start, then turned back and pushed back at the end
    final Rotate3dAnimation reverse = new Rotate3dAnimation(-90, 0, 160, 100, 310f, true);
    assertMaps(reverse, 0, 160, 150);
    assertMaps(reverse, 1, 160 + 100 / pushedBack, 100 + 50 / pushedBack);
  }

  /**
   * Asserts where the transformation of the animation at that interpolated time, 0 or 1, puts the
   * points 100 right of the centre (rightX) and 50 below it (belowY).
   */
  private static void assertMaps(Rotate3dAnimation animation, int end, float rightX, float belowY)
  {
    animation.initialize(320, 200, 320, 200);
    animation.setDuration(1000);
    animation.setStartTime(0);
    final Transformation transformation = new Transformation();
    animation.getTransformation(end * 1000, transformation);
    final float[] points = { 260, 100, 160, 150 };
    transformation.getMatrix().mapPoints(points);
    assertEquals(rightX, points[0], 0.5f);
    assertEquals(100, points[1], 0.5f);
    assertEquals(160, points[2], 0.5f);
    assertEquals(belowY, points[3], 0.5f);
  }

}
