/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves: a plain
 * replacement with only the members this app calls.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay drawing one marker per item, and telling which item a tap hits.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem>
    extends Overlay
{

  /**
   * The marker drawn for every item, its bounds being relative to the item's pixel.
   */
  private final Drawable defaultMarker;

  /**
   * The items as read by the last {@link #populate()}.
   */
  private final List<Item> items = new ArrayList<Item>();

  protected ItemizedOverlay(Drawable defaultMarker)
  {
    this.defaultMarker = defaultMarker;
  }

  /**
   * Sets the bounds of the marker so that its bottom centre stands on the item's pixel.
   * 
   * @return the same marker
   */
  protected static Drawable boundCenterBottom(Drawable marker)
  {
    final int width = marker.getIntrinsicWidth();
    final int height = marker.getIntrinsicHeight();
    marker.setBounds(-width / 2, -height, width - width / 2, 0);
    return marker;
  }

  /**
   * @return the item at that index, from 0 to {@link #size()} excluded
   */
  protected abstract Item createItem(int index);

  /**
   * @return the number of items
   */
  public abstract int size();

  /**
   * Reads again all the items, through {@link #size()} and {@link #createItem(int)}.
   */
  protected final void populate()
  {
    items.clear();
    for (int index = 0; index < size(); index++)
    {
      items.add(createItem(index));
    }
  }

  /**
   * Invoked when the marker of an item is tapped.
   * 
   * @return true when the tap is handled
   */
  protected abstract boolean onTap(int index);

  @Override
  public void draw(Canvas canvas, MapView mapView)
  {
    final Point pixel = new Point();
    for (Item item : items)
    {
      mapView.getProjection().toPixels(item.getPoint(), pixel);
      canvas.save();
      canvas.translate(pixel.x, pixel.y);
      defaultMarker.draw(canvas);
      canvas.restore();
    }
  }

  /**
   * Hands the tap to {@link #onTap(int)} for the top-most item whose marker holds the tapped pixel.
   */
  @Override
  public boolean onTap(GeoPoint point, MapView mapView)
  {
    final Point tapPixel = mapView.getProjection().toPixels(point, null);
    final Point pixel = new Point();
    for (int index = items.size() - 1; index >= 0; index--)
    {
      mapView.getProjection().toPixels(items.get(index).getPoint(), pixel);
      if (defaultMarker.getBounds().contains(tapPixel.x - pixel.x, tapPixel.y - pixel.y) == true)
      {
        return onTap(index);
      }
    }
    return false;
  }

}
