package com.talvovel.smarties.module.headlines;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.SmartGroupActivity;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.ext.widget.SmartGallery;
import com.talvovel.droid4me.framework.LifeCycle;
import com.talvovel.smarties.R;
import com.talvovel.smarties.bo.ZdNetFeed;
import com.talvovel.smarties.service.ZdNetWs;

import java.util.List;

/**
 * Display the class {@link ArticlesActivity} as a gallery so the user can swipe between articles.
 */
public class GalleryArticleActivity
    extends SmartGroupActivity
    implements View.OnClickListener, AppPublics.BroadcastListenerProvider
{

  /**
   * The index of the currently displayed article.
   */
  private int index;

  /**
   * The ID of article to display by default.
   */
  private int articleId;

  /**
   * The category name of the article.
   */
  private String category;

  private String galleryActivityId;

  private Intent galleryActivityIntent;

  /**
   * The list of article.
   */
  private List<ZdNetFeed> listFeed;

  /**
   * See {@link HeadlinesListActivity#headerAttributes}.
   */
  private HeadlinesListActivity.HeaderListAttributes headerAttributes;

  private SmartGallery gallery;

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    // These are the same extras ArticlesActivity expects. The category is forwarded to every
    // page's intent.
    articleId = getIntent().getIntExtra("articleId", -1);
    category = getIntent().getStringExtra("category");

    // Retrieve the list of articles
    try
    {
      listFeed = ZdNetWs.getInstance().getNewsForSection(true, category);
    }
    catch (final Values.CacheException exception)
    {
      if (log.isErrorEnabled())
      {
        log.error("Error while retrieving the ZDNet feed list !", exception);
      }
      throw new LifeCycle.BusinessObjectUnavailableException(exception);
    }
  }

  @Override
  public void onRetrieveDisplayObjects()
  {
    super.onRetrieveDisplayObjects();

    // Customize the Headlines header
    headerAttributes.setShowMetroReporter(false);
    headerAttributes.setShowHome(true, this);
    headerAttributes.setShowRefresh(null);
    // Show the buttons RIGHT and LEFT in order to allow the user to navigate between articles
    headerAttributes.setShowAction(R.drawable.ic_title_left, this);
    headerAttributes.setShowActionTwo(R.drawable.ic_title_right, this);

    gallery = new SmartGallery(this);
    gallery.setSpacing(0);
    // Side pages keep full opacity, sit edge to edge and have no fading edge, so each article
    // fills the screen like a page.
    gallery.setUnselectedAlpha(1f);
    gallery.setHorizontalFadingEdgeEnabled(false);
    // Selection is reported only once a fling settles, not for every page passed.
    gallery.setCallbackDuringFling(false);
    getFrameLayout().addView(gallery, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
        FrameLayout.LayoutParams.FILL_PARENT));
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    final int count = listFeed.size();
    // Each page is built once per position and cached in these arrays, so convertView is never
    // reused. Every position keeps its own embedded ArticlesActivity view for the adapter's
    // lifetime.
    final View[] views = new View[count];
    final LinearLayout[] linearLayouts = new LinearLayout[count];
    gallery.setAdapter(new BaseAdapter()
    {

      public int getCount()
      {
        return listFeed.size();
      }

      public Object getItem(int position)
      {
        return listFeed.get(position);
      }

      public long getItemId(int position)
      {
        return position;
      }

      public View getView(int position, View convertView, ViewGroup parent)
      {
        if (log.isDebugEnabled())
        {
          log.debug("getView() method invoked with " + position + " and with the convert view '" + convertView + "'");
        }

        final LinearLayout linearLayout;
        if (linearLayouts[position] != null)
        {
          linearLayout = linearLayouts[position];
        }
        else
        {
          linearLayout = new LinearLayout(getApplicationContext());
          linearLayout.setLayoutParams(new SmartGallery.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
              FrameLayout.LayoutParams.FILL_PARENT));
          linearLayout.setOrientation(LinearLayout.VERTICAL);

          final LinearLayout linearLayoutGallery = new LinearLayout(getApplicationContext());
          linearLayoutGallery.setBackgroundColor(getResources().getColor(R.color.grey));
          // A grey strip of zero height sits above the article view.
          linearLayout.addView(linearLayoutGallery, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
              0));

          // Add the view of the article activity
          computeGalleryActivityIdAndIntent(position);
          // The embedded activity ID is the class simple name plus the position, so position 3
          // gives "ArticlesActivity3". Each page therefore gets a distinct ID.
          views[position] = startActivity(galleryActivityId, galleryActivityIntent);
          linearLayout
              .addView(views[position], new LinearLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                  FrameLayout.LayoutParams.FILL_PARENT));
          linearLayouts[position] = linearLayout;
        }

        return linearLayout;
      }
    });

    // Get the index of the article which has been clicked
    for (int searchIndex = 0; searchIndex < listFeed.size(); searchIndex++)
    {
      if (listFeed.get(searchIndex).newsId == articleId)
      {
        // Index found
        index = searchIndex;
        break;
      }
    }

    // Start the first article
    computeGalleryActivityIdAndIntent(index);
    startActivity(galleryActivityId, galleryActivityIntent);
    gallery.setSelection(index);

  }

  @Override
  public void onSynchronizeDisplayObjects()
  {
  }

  @Override
  protected View getHeaderLayout()
  {
    // Add the Headlines header
    final View header = LayoutInflater.from(this).inflate(R.layout.headlines_header_list, null);

    // Initialize the header attributes
    headerAttributes = new HeadlinesListActivity.HeaderListAttributes(header);

    return header;
  }

  @Override
  protected Intent getSubIntent(String activityId)
  {
    // No sub intent is supplied for any ID. Pages are started explicitly in getView and
    // onFulfillDisplayObjects.
    return null;
  }

  /**
   * Create the intents in order to detail an article.
   */
  private void computeGalleryActivityIdAndIntent(int position)
  {
    galleryActivityId = ArticlesActivity.class.getSimpleName() + position;
    // Reads through the gallery's adapter, so it must only be called after setAdapter. The result
    // is listFeed.get(position).
    final ZdNetFeed zdNetFeed = (ZdNetFeed) gallery.getItemAtPosition(position);
    galleryActivityIntent = new Intent(this, ArticlesActivity.class).putExtra("articleId", zdNetFeed.newsId).putExtra(
        "category", category);
  }

  /**
   * Same wrap-around rule as ArticlesActivity. With 5 articles, "previous" from 0 selects 4. The
   * selection change is animated. Without a list, which failed to come, they do nothing.
   */
  public void onClick(View view)
  {
    // The user may have swiped to another article since the last click
    index = gallery.getSelectedItemPosition();
    if (view == headerAttributes.actionOne && listFeed != null)
    {
      // Display the previous article
      if (index == 0)
      {
        // Own cycle
        index = listFeed.size() - 1;
      }
      else
      {
        index--;
      }
      gallery.setSelection(index, true);
    }
    else if (view == headerAttributes.actionTwo && listFeed != null)
    {
      // Display the next article
      if (index == listFeed.size() - 1)
      {
        // Own cycle
        index = 0;
      }
      else
      {
        index++;
      }
      gallery.setSelection(index, true);
    }
    else if (view == headerAttributes.home)
    {
      // Close the gallery
      finish();
    }
  }

  public AppPublics.BroadcastListener getBroadcastListener()
  {
    return new AppPublics.LoadingBroadcastListener(this, false)
    {

      @Override
      protected void onLoading(boolean isLoading)
      {
        headerAttributes.toggleRefresh(isLoading);
        // hide the refresh button
        headerAttributes.refresh.setVisibility(View.INVISIBLE);
      }
    };
  }

}
