package com.talvovel.smarties.bo;

import java.io.Serializable;

/**
 * An image with its title and description, as the photo and news feeds provide it.
 */
public class ImageDescriptionFeed
    implements Serializable
{

  /**
   * The serialization version of this business object.
   */
  private static final long serialVersionUID = -2457281640723160829L;

  /**
   * The URL of the image.
   */
  public final String imageUrl;

  /**
   * The title of the image.
   */
  public final String title;

  /**
   * The description of the image.
   */
  public final String description;

  public ImageDescriptionFeed(String imageUrl, String title, String description)
  {
    this.imageUrl = imageUrl;
    this.title = title;
    this.description = description;
  }

}
