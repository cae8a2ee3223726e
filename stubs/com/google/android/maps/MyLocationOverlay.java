/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves: a plain
 * replacement with only the members this app calls.
 */
package com.google.android.maps;

import android.content.Context;

/**
 * The overlay showing the location of the device. As it is never enabled, it draws nothing.
 */
public class MyLocationOverlay
    extends Overlay
{

  public MyLocationOverlay(Context context, MapView mapView)
  {
  }

}
