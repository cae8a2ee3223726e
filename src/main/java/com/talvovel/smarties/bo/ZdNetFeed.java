package com.talvovel.smarties.bo;

import java.io.Serializable;

/**
 * A feed description for ZdNet feed.
 * 
 */
public final class ZdNetFeed
    extends ImageDescriptionFeed
    implements LinkedFeed, Serializable
{

  private final static long serialVersionUID = 4842177581641708378L;

  public final String mobileUrl;

  /**
   * Transient: not serialized, so it is null after deserialization, while rawPublicationDate
   * survives.
   */
  public transient String publicationDateString;

  public final String newsUrl;

  public final String category;

  public final String rawPublicationDate;

  /**
   * Unlike the other fields, newsId can be reassigned after construction.
   */
  public int newsId;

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
  public ZdNetFeed(String photoUrl, String title, String description, String newsUrl, String mobileUrl, String category, String rawPublicationDate, int newsId)
  {
    super(photoUrl, title, description);
    this.newsUrl = newsUrl;
    this.category = category;
    this.rawPublicationDate = rawPublicationDate;
    this.newsId = newsId;
    this.mobileUrl = mobileUrl;
  }

  @Override
  public String getLinkUrl()
  {
    // Returns newsUrl, not mobileUrl.
    return newsUrl;
  }

}
