/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves: a plain
 * replacement with only the members this app calls.
 */
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Something drawn over a {@link MapView}, below its child views, and told of the taps on the map.
 */
public abstract class Overlay
{

  /**
   * Draws the overlay; does nothing by default.
   */
  public void draw(Canvas canvas, MapView mapView)
  {
  }

  /**
   * Invoked when the map is tapped, the top-most overlay first.
   * 
   * @return true when the overlay handled the tap, which then reaches no overlay below it; false by
   *         default
   */
  public boolean onTap(GeoPoint point, MapView mapView)
  {
    return false;
  }

}
