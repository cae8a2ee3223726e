/*
 * Holds a titled map location with latitude, longitude, a list of artist names and a URL. Equality
 * and hashing are value-based over all five fields, and null list, title or URL values are
 * accepted by both.
 */
package com.talvovel.smarties.bo;

import java.io.Serializable;
import java.util.ArrayList;

public class Venue
    implements Serializable
{

  private static final long serialVersionUID = 1L;

  public final String title;

  public final double latitude;

  public final double longitude;

  /**
   * The list is stored by reference, not copied, so changes made through the caller's reference
   * show here and also change hashCode.
   */
  public final ArrayList<String> artistList;

  public final String url;

  public Venue(String title, double latitude, double longitude, ArrayList<String> artistList, String url)
  {
    this.title = title;
    this.latitude = latitude;
    this.longitude = longitude;
    this.artistList = artistList;
    this.url = url;
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((artistList == null) ? 0 : artistList.hashCode());
    long temp;
    temp = Double.doubleToLongBits(latitude);
    // The 64-bit pattern is folded into an int by XORing its high and low halves, the same way
    // Double.hashCode does it.
    result = prime * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(longitude);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    result = prime * result + ((title == null) ? 0 : title.hashCode());
    result = prime * result + ((url == null) ? 0 : url.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null)
    {
      return false;
    }
    // Comparing exact classes means an instance of a subclass is never equal to a plain Venue.
    if (getClass() != obj.getClass())
    {
      return false;
    }
    Venue other = (Venue) obj;
    if (artistList == null)
    {
      if (other.artistList != null)
      {
        return false;
      }
    }
    else if (!artistList.equals(other.artistList))
    {
      return false;
    }
    // Comparing bit patterns instead of using == makes NaN equal to itself and 0.0 differ from
    // -0.0, which keeps equals consistent with hashCode.
    if (Double.doubleToLongBits(latitude) != Double.doubleToLongBits(other.latitude))
    {
      return false;
    }
    if (Double.doubleToLongBits(longitude) != Double.doubleToLongBits(other.longitude))
    {
      return false;
    }
    if (title == null)
    {
      if (other.title != null)
      {
        return false;
      }
    }
    else if (!title.equals(other.title))
    {
      return false;
    }
    if (url == null)
    {
      if (other.url != null)
      {
        return false;
      }
    }
    else if (!url.equals(other.url))
    {
      return false;
    }
    return true;
  }

}
