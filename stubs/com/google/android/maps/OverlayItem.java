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
   * The title of the item.
   */
  protected final String mTitle;

  /**
   * The snippet of the item, may be null.
   */
  protected final String mSnippet;

  public OverlayItem(GeoPoint point, String title, String snippet)
  {
    this.mPoint = point;
    this.mTitle = title;
    this.mSnippet = snippet;
  }

  public GeoPoint getPoint()
  {
    return mPoint;
  }

}
