/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves: a plain
 * replacement with only the members this app calls.
 */
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between points on the earth and pixels of a {@link MapView}, for its current centre and
 * zoom level.
 */
public interface Projection
{

  /**
   * @param in
   *          the point on the earth
   * @param out
   *          the point to fill, or null to get a new one
   * @return the pixel of the point, relative to the top left corner of the map view
   */
  Point toPixels(GeoPoint in, Point out);

  /**
   * @return the point on the earth shown at that pixel of the map view
   */
  GeoPoint fromPixels(int x, int y);

}
