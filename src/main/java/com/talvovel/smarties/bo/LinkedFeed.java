package com.talvovel.smarties.bo;

/**
 * Interface for feeds linked to an URL.
 * 
 */
public interface LinkedFeed
{

  /**
   * Returns the URL a feed item opens, such as its news page.
   */
  public String getLinkUrl();

}
