/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves: a plain
 * replacement with only the members this app calls.
 */
package com.google.android.maps;

/**
 * Moves and zooms a {@link MapView}. The moves are immediate.
 */
public final class MapController
{

  /**
   * The map view this controller moves.
   */
  private final MapView mapView;

  MapController(MapView mapView)
  {
    this.mapView = mapView;
  }

  /**
   * Centres the map on the given point.
   */
  public void animateTo(GeoPoint point)
  {
    mapView.mapCenter = point;
    mapView.requestLayout();
    mapView.invalidate();
  }

  /**
   * @param zoomLevel
   *          the new zoom level, clamped between 1 and 21
   * @return the zoom level actually set
   */
  public int setZoom(int zoomLevel)
  {
    mapView.zoomLevel = Math.max(1, Math.min(21, zoomLevel));
    mapView.requestLayout();
    mapView.invalidate();
    return mapView.zoomLevel;
  }

}
