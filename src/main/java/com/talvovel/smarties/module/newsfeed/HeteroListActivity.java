/*
 * Fetches the feed from the web service and wraps each item in a HeteroItem whose layout follows
 * its position in the list.
 */
package com.talvovel.smarties.module.newsfeed;

import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.framework.DetailsProvider;
import com.talvovel.droid4me.framework.LifeCycle;
import com.talvovel.smarties.bo.NationalGeographicFeed;
import com.talvovel.smarties.service.NationalGeographicWs;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the National Geographic news feed items.
 * 
 */
public final class HeteroListActivity
    extends BasisListActivity
{

  @Override
  public List<? extends DetailsProvider.BusinessViewWrapper<?>> retrieveBusinessObjectsList()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    final List<DetailsProvider.BusinessViewWrapper<?>> wrapper = new ArrayList<DetailsProvider.BusinessViewWrapper<?>>();
    List<NationalGeographicFeed> listFeeds;
    try
    {
      // The cache-use argument is true unless a reload was requested. The flag is cleared only
      // after a successful call, so if getNewsFeed throws, the next retrieval still asks for a
      // reload.
      listFeeds = NationalGeographicWs.getInstance().getNewsFeed(reloadData == false);
      reloadData = false;
    }
    catch (Values.CacheException exception)
    {
      // The cache failure is wrapped so the framework treats the items as unavailable.
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }
    int index = 0;
    for (NationalGeographicFeed feed : listFeeds)
    {
      // The index starts at 0, so in mixed mode the first item gets hetero_list_1.
      wrapper.add(new HeteroItem(feed, computeLayoutResourceId(index)));
      index++;
    }
    return wrapper;
  }

}
