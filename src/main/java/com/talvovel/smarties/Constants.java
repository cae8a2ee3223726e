package com.talvovel.smarties;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Gathers the constants and computations shared by the application.
 */
public final class Constants
{

  /**
   * The URL of the vendor's image service, which resizes the image given as a parameter.
   */
  private static final String RESIZE_IMAGE_URL = "http://api.vendor.example/smarties/resize";

  /**
   * Returns the URL of the given image resized to fit the given size, or null for a null URL. Each
   * size gets its own URL, since the images are cached by URL.
   */
  public static String computeResizeImageUrl(String imageUrl, int width, int height)
  {
    if (imageUrl == null)
    {
      return null;
    }
    try
    {
      return RESIZE_IMAGE_URL + "?url=" + URLEncoder.encode(imageUrl, "UTF-8") + "&width=" + width + "&height=" + height;
    }
    catch (UnsupportedEncodingException exception)
    {
      // UTF-8 is always supported
      throw new IllegalStateException(exception);
    }
  }

}
