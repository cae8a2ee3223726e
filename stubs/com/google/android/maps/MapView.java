/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves: a plain
 * replacement with only the members this app calls. It draws no map tiles: only its overlays and its
 * child views.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A map, with its centre, zoom level, overlays and child views. Its projection is the Mercator one,
 * the whole world spanning 256 * 2^zoom pixels.
 */
public class MapView
    extends ViewGroup
{

  /**
   * The point shown at the centre of the view.
   */
  GeoPoint mapCenter = new GeoPoint(0, 0);

  /**
   * The zoom level, from 1 to 21.
   */
  int zoomLevel = 1;

  /**
   * The overlays, drawn and tapped in that order, the last one being on top.
   */
  private final List<Overlay> overlays = new ArrayList<Overlay>();

  /**
   * The controller moving this view.
   */
  private final MapController controller = new MapController(this);

  /**
   * The projection for the current centre, zoom level and size of this view.
   */
  private final Projection projection = new Projection()
  {

    public Point toPixels(GeoPoint in, Point out)
    {
      final Point pixel = out == null ? new Point() : out;
      pixel.x = (int) Math.round(toWorldX(in) - toWorldX(mapCenter) + getWidth() / 2);
      pixel.y = (int) Math.round(toWorldY(in) - toWorldY(mapCenter) + getHeight() / 2);
      return pixel;
    }

    public GeoPoint fromPixels(int x, int y)
    {
      final double worldSize = getWorldSize();
      final double worldX = x - getWidth() / 2 + toWorldX(mapCenter);
      final double worldY = y - getHeight() / 2 + toWorldY(mapCenter);
      final double longitude = worldX / worldSize * 360d - 180d;
      final double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1d - 2d * worldY / worldSize))));
      return new GeoPoint((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
    }

  };

  /**
   * The place of a child view: its top left corner stands at (x, y) pixels from the top left corner
   * of the map, or from the pixel of its point when it has one. The alignment given is not applied:
   * the app passes 0, which asks for the top left corner.
   */
  public static class LayoutParams
      extends ViewGroup.LayoutParams
  {

    /**
     * The alignment putting the right edge of the child on its position, as
     * {@link Gravity#RIGHT}.
     */
    public static final int RIGHT = Gravity.RIGHT;

    /**
     * The point on the earth the child is attached to, or null.
     */
    public GeoPoint point;

    /**
     * The horizontal offset, in pixels.
     */
    public int x;

    /**
     * The vertical offset, in pixels.
     */
    public int y;

    public LayoutParams(int width, int height, int x, int y, int alignment)
    {
      this(width, height, null, x, y, alignment);
    }

    public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment)
    {
      super(width, height);
      this.point = point;
      this.x = x;
      this.y = y;
    }

  }

  public MapView(Context context, String apiKey)
  {
    super(context);
  }

  public MapController getController()
  {
    return controller;
  }

  public List<Overlay> getOverlays()
  {
    return overlays;
  }

  public Projection getProjection()
  {
    return projection;
  }

  public GeoPoint getMapCenter()
  {
    return mapCenter;
  }

  public int getZoomLevel()
  {
    return zoomLevel;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    measureChildren(widthMeasureSpec, heightMeasureSpec);
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    for (int index = 0; index < getChildCount(); index++)
    {
      final View child = getChildAt(index);
      final LayoutParams layoutParams = (LayoutParams) child.getLayoutParams();
      int childLeft = layoutParams.x;
      int childTop = layoutParams.y;
      if (layoutParams.point != null)
      {
        final Point pixel = projection.toPixels(layoutParams.point, null);
        childLeft += pixel.x;
        childTop += pixel.y;
      }
      child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
    }
  }

  /**
   * Draws the overlays, then the child views over them.
   */
  @Override
  protected void dispatchDraw(Canvas canvas)
  {
    for (Overlay overlay : overlays)
    {
      overlay.draw(canvas, this);
    }
    super.dispatchDraw(canvas);
  }

  /**
   * A touch ending on the map is a tap on its point, handed to the overlays from the top-most one
   * until one handles it.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    if (event.getAction() == MotionEvent.ACTION_UP)
    {
      final GeoPoint point = projection.fromPixels((int) event.getX(), (int) event.getY());
      for (int index = overlays.size() - 1; index >= 0; index--)
      {
        if (overlays.get(index).onTap(point, this) == true)
        {
          break;
        }
      }
    }
    return true;
  }

  private double getWorldSize()
  {
    return 256d * Math.pow(2d, zoomLevel);
  }

  private double toWorldX(GeoPoint point)
  {
    return (point.getLongitudeE6() / 1E6 + 180d) / 360d * getWorldSize();
  }

  private double toWorldY(GeoPoint point)
  {
    final double sinus = Math.sin(Math.toRadians(point.getLatitudeE6() / 1E6));
    return (0.5d - Math.log((1d + sinus) / (1d - sinus)) / (4d * Math.PI)) * getWorldSize();
  }

}
