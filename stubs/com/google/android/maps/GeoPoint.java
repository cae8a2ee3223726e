/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves: a plain
 * replacement with only the members this app calls.
 */
package com.google.android.maps;

/**
 * A point on the earth, in micro-degrees.
 */
public final class GeoPoint
{

  /**
   * The latitude, in micro-degrees.
   */
  private final int latitudeE6;

  /**
   * The longitude, in micro-degrees.
   */
  private final int longitudeE6;

  public GeoPoint(int latitudeE6, int longitudeE6)
  {
    this.latitudeE6 = latitudeE6;
    this.longitudeE6 = longitudeE6;
  }

  public int getLatitudeE6()
  {
    return latitudeE6;
  }

  public int getLongitudeE6()
  {
    return longitudeE6;
  }

}
