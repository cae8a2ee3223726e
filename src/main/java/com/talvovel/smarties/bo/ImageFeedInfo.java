package com.talvovel.smarties.bo;

/**
 * Stores generic information for a specific feed.
 * 
 */
public class ImageFeedInfo
{

  /**
   * Caption text and image URL; neither is checked for null.
   */
  public final String text;

  public final String imageUrl;

  public ImageFeedInfo(String text, String imageUrl)
  {
    this.text = text;
    this.imageUrl = imageUrl;
  }

}
