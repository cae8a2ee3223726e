package com.talvovel.smarties.bo;

/**
 * A feed implementation for National Geographic photos.
 * 
 */
public final class NationalGeographicFeed
    extends ImageDescriptionFeed
    implements LinkedFeed
{

  private final static long serialVersionUID = 4842177581641708378L;

  private final String newsUrl;

  /**
   * @param photoUrl
   *          the URL of the photo
   * @param title
   *          the title of the news
   * @param description
   *          the description of the news
   * @param newsUrl
   *          the URL for the news
   */
  public NationalGeographicFeed(String photoUrl, String title, String description, String newsUrl)
  {
    super(photoUrl, title, description);
    this.newsUrl = newsUrl;
  }

  @Override
  public String getLinkUrl()
  {
    // The news page URL, not the photo URL passed to the superclass.
    return newsUrl;
  }

}
