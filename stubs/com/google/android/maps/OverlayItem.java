/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves: a plain
 * replacement with only the members this app calls.
 */
package com.google.android.maps;

/**
 * An item of an {@link ItemizedOverlay}.
 */
public class OverlayItem
{

  /**
   * Where the item stands.
   */
  protected final GeoPoint mPoint;

  /**
   * The title and the snippet are not kept: nothing reads them.
   */
  public OverlayItem(GeoPoint point, String title, String snippet)
  {
    this.mPoint = point;
  }

  public GeoPoint getPoint()
  {
    return mPoint;
  }

}
