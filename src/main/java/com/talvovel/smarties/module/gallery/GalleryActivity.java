/*
 * Shows a gallery of images taken from one of two feeds, chosen by whether the intent carries an
 * article URL. Without one, the main feed is loaded, and a click opens another GalleryActivity for
 * the clicked entry's article. With one, that article's image feed is loaded, and a click opens
 * the image URL in a viewer. Only one of the two lists is filled, and the base class reads it
 * through getImagesCount and getImageUrl.
 */
package com.talvovel.smarties.module.gallery;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.framework.LifeCycle;
import com.talvovel.smarties.bo.ImageFeedInfo;
import com.talvovel.smarties.service.ImageFeedWs;

import java.util.List;

/**
 * Cette activité sert à afficher des image en une Coverflow.
 * 
 */
public final class GalleryActivity
    extends BasisGalleryActivity
{

  private static final String ARTICLE_URL = "articleUrl";

  private List<ImageFeedWs.MainFeedInfo> mainFeedInfos;

  private List<ImageFeedInfo> imageFeedInfos;

  private String articleUrl;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // Read before super.onCreate, so that it is already set if the base class retrieves the
    // business objects during creation.
    articleUrl = getIntent().getStringExtra(ARTICLE_URL);
    super.onCreate(savedInstanceState);
  }

  protected int getImagesCount()
  {
    return mainFeedInfos != null ? mainFeedInfos.size() : imageFeedInfos.size();
  }

  protected String getImageUrl(int position)
  {
    return mainFeedInfos != null ? mainFeedInfos.get(position).imageUrl : imageFeedInfos.get(position).imageUrl;
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    try
    {
      // A null article URL selects the main feed; otherwise the article's own images are fetched.
      if (articleUrl == null)
      {
        mainFeedInfos = new ImageFeedWs().getImages();
      }
      else
      {
        imageFeedInfos = new ImageFeedWs().getImages(articleUrl);
      }
    }
    catch (Values.CacheException exception)
    {
      // A cache failure is wrapped, so the lifecycle treats the feed as unavailable.
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }
  }

  @Override
  protected void onImageClicked(int position)
  {
    if (imageFeedInfos != null)
    {
      // The position is reduced modulo the count, so positions past the end map back into the
      // list; for example, position 7 with 5 images gives index 2.
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getImageUrl(position % getImagesCount()))));
    }
    else
    {
      // The clicked entry's article URL becomes the ARTICLE_URL extra of the new activity, which
      // then loads that article's images with the same ratio.
      startActivity(new Intent(this, GalleryActivity.class).putExtra(ARTICLE_URL, mainFeedInfos.get(position % getImagesCount()).articleUrl)
          .putExtra("ratio", getRatio()));
    }
  }

}
