package com.talvovel.smarties.module.headlines;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.framework.Commands;
import com.talvovel.droid4me.framework.DetailsProvider;
import com.talvovel.droid4me.framework.LifeCycle;
import com.talvovel.droid4me.menu.StaticMenuCommand;
import com.talvovel.smarties.R;
import com.talvovel.smarties.bo.ZdNetFeed;
import com.talvovel.smarties.service.ZdNetMobileWs;
import com.talvovel.smarties.service.ZdNetWs;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the details of a specific feed article <br/>
 * <br/>
 * This activity is exclusively designed to be displayed using the {@link GalleryArticleActivity} class. Then, it should always be launched with the defined {@code extras} :
 * <ul>
 * <li>{@code articleId} : the ID of article.</li>
 * <li>{@code category} : the category name of the article.</li>
 * </ul>
 */
public class ArticlesActivity
    extends HeadlinesListActivity
    implements LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy, AppPublics.SendLoadingIntent,
    AppPublics.BroadcastListenerProvider, View.OnClickListener
{

  /**
   * the index of the article which is show by default, among the list of articles
   */
  private int index = 0;

  /**
   * If the activity is started for the first time
   */
  private boolean firstLoading = true;

  /**
   * the list of article
   */
  private List<ZdNetFeed> listFeed;

  /**
   * The ID of article.
   */
  private int articleId;

  /**
   * The category name of the article.
   */
  private String category;

  private WebView webView;

  /**
   * Header rows report type 0 and the WebView row type 1. This count must cover every type
   * returned by the wrappers placed in the list.
   */
  @Override
  public int getViewTypeCount()
  {
    // Each ListView's item has a specific rendering
    return 3;
  }

  @Override
  public List<? extends DetailsProvider.BusinessViewWrapper<?>> retrieveBusinessObjectsList()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    final List<DetailsProvider.BusinessViewWrapper<?>> wrapper = new ArrayList<DetailsProvider.BusinessViewWrapper<?>>();

    // -1 is returned when the extra is absent.
    articleId = getIntent().getIntExtra("articleId", -1);
    category = getIntent().getStringExtra("category");

    // Retrieve the list of articles
    try
    {
      listFeed = ZdNetWs.getInstance().getNewsForSection(true, category);
    }
    catch (final Values.CacheException exception)
    {
      // Retrieval runs asynchronously, off the UI thread, so the Toast is posted to the UI thread.
      runOnUiThread(new Runnable()
      {

        public void run()
        {
          Toast.makeText(ArticlesActivity.this, R.string.Headlines_error_retrieve_list_feed, Toast.LENGTH_SHORT)
              .show();
        }
      });
      if (log.isErrorEnabled())
      {
        log.error("Error while retrieving the ZDNet feed list !", exception);
      }
      // Without the list of an earlier retrieval, there is no article to show
      if (listFeed == null)
      {
        throw new LifeCycle.BusinessObjectUnavailableException(exception);
      }
    }

    // The ID search runs only until a match is found. After that, index is driven by the left and
    // right buttons. If no article matches (articleId defaults to -1), index keeps its previous
    // value (0 at start) and the search is repeated on the next retrieval.
    if (firstLoading)
    {
      // Get the feed article which corresponds to the article ID
      for (int searchIndex = 0; searchIndex < listFeed.size(); searchIndex++)
      {
        if (listFeed.get(searchIndex).newsId == articleId)
        {
          // Index found
          index = searchIndex;
          firstLoading = false;
          break;
        }
      }
    }
    // index either comes from the ID search above or was set by onClick before the refresh.
    final ZdNetFeed article = listFeed.get(index);

    // Retrieve the category name of the article as the header title
    wrapper.add(new HeaderItem(article.category));
    // Retrieve the main article to be displayed in a WebView
    try
    {
      final String htmlArticle = ZdNetMobileWs.getInstance().getNewsArticle(article);
      wrapper.add(new WebViewItem(htmlArticle));
    }
    catch (final Values.CacheException exception)
    {
      // A null body makes WebViewAttributes load the bundled error page instead of HTML.
      wrapper.add(new WebViewItem(null));
      if (log.isErrorEnabled())
      {
        log.error("Error while retrieving the ZDNet Article !", exception);
      }
    }

    // Add the other articles of the same category as the main one
    boolean hasHeader = false;
    // Lists the other articles of the main article's category, excluding the main one by newsId.
    // The "also" header is added once, and only if at least one such article exists.
    for (int searchIndex = 0; searchIndex < listFeed.size(); searchIndex++)
    {
      final ZdNetFeed feed = listFeed.get(searchIndex);
      if (feed.category.equals(article.category))
      {
        if (!(feed.newsId == article.newsId))
        {
          if (hasHeader == false)
          {
            wrapper.add(new HeaderItem(getString(R.string.Headlines_article_also_news, article.category)));
            hasHeader = true;
          }
          wrapper.add(new OtherFeedItem(feed));
        }
      }
    }
    return wrapper;
  }

  @Override
  public void onRetrieveDisplayObjects()
  {
    super.onRetrieveDisplayObjects();
    headerAttributes.setShowMetroReporter(false);
    headerAttributes.setShowHome(true, this);
    headerAttributes.setShowRefresh(null);
    // Show the buttons RIGHT and LEFT in order to allow the user to navigate between articles
    headerAttributes.setShowAction(R.drawable.ic_title_left, this);
    headerAttributes.setShowActionTwo(R.drawable.ic_title_right, this);
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    super.onFulfillDisplayObjects();

    // Set the EmptyView of the list
    getSmartListView().getListView().setEmptyView(
        getLayoutInflater().inflate(R.layout.headlines_empty_list_view, null));
  }

  public AppPublics.BroadcastListener getBroadcastListener()
  {
    return new AppPublics.LoadingBroadcastListener(this)
    {

      @Override
      protected void onLoading(boolean isLoading)
      {
        // The refresh button is hidden after every toggle, so only the loading state shows. This
        // matches setShowRefresh(null) in onRetrieveDisplayObjects.
        headerAttributes.toggleRefresh(isLoading);
        // hide the refresh button
        headerAttributes.refresh.setVisibility(View.INVISIBLE);
      }
    };
  }

  /**
   * Left and right wrap around the list. With 5 articles, "previous" from 0 gives 4 and "next"
   * from 4 gives 0. The business objects are then rebuilt around the new index. Without a list,
   * which failed to come, they do nothing.
   */
  public void onClick(View view)
  {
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
      refreshBusinessObjectsAndDisplayAndNotifyBusinessObjectsChanged(true);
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
      refreshBusinessObjectsAndDisplayAndNotifyBusinessObjectsChanged(true);
    }
    else if (view == headerAttributes.home)
    {
      // Go back to the gallery
      finish();
    }
  }

  @Override
  public List<StaticMenuCommand> getMenuCommands()
  {
    final List<StaticMenuCommand> menuCommands = new ArrayList<StaticMenuCommand>();
    // Add the zoom menu commands
    menuCommands.add(new StaticMenuCommand(R.string.Headlines_menu_zoom_increase, '1', 'i',
        android.R.drawable.ic_menu_zoom, new Commands.StaticExecutable()
        {

          @Override
          public void run()
          {
            webView.zoomIn();
          }

          @Override
          public boolean isEnabled()
          {
            return true;
          }
        }));
    menuCommands.add(new StaticMenuCommand(R.string.Headlines_menu_zoom_decrease, '2', 'd',
        R.drawable.ic_menu_unzoom, new Commands.StaticExecutable()
        {

          @Override
          public void run()
          {
            webView.zoomOut();
          }

          @Override
          public boolean isEnabled()
          {
            return true;
          }
        }));
    return menuCommands;
  }

  private final class WebViewAttributes
  {

    public WebViewAttributes(View view)
    {
      // Stores into the activity's webView field, so the zoom commands act on the most recently
      // created WebView. The field stays null until the first WebViewItem view is created.
      webView = (WebView) view.findViewById(R.id.webView);
    }

    public void update(String businessObject)
    {
      if (log.isDebugEnabled())
      {
        log.debug(businessObject);
      }
      if (businessObject != null)
      {
        // The HTML is loaded as data with a base URL against which relative references in the
        // article resolve. The history URL is left null.
        webView.loadDataWithBaseURL("fake://m.zdnet.fr", businessObject, "text/html", "UTF-8", null);
      }
      else
      {
        // An error occurred while retrieving the HTML article
        webView.loadUrl("file:///android_asset/headlines_article_error.html");
      }
    }
  }

  /**
   * We construct the logic needed to handle the {@link WebView} web element, which displays the detailed HTML feed article.
   */
  private final class WebViewItem
      extends DetailsProvider.BusinessViewWrapper<String>
  {

    public WebViewItem(String businessObject)
    {
      super(businessObject);
    }

    @Override
    public int getType(int position, String businessObject)
    {
      return 1;
    }

    @Override
    protected View createNewView(Activity activity, String businessObject)
    {
      return LayoutInflater.from(activity).inflate(R.layout.headlines_webview_item, null);
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, String businessObject)
    {
      return new WebViewAttributes(view);
    }

    @Override
    protected void updateView(Activity activity, Object viewAttribute, View view, String businessObject, int position)
    {
      ((WebViewAttributes) viewAttribute).update(businessObject);
    }

    @Override
    public boolean onObjectEvent(Activity activity, Object viewAttribute, View view, String businessObject,
        DetailsProvider.ObjectEvent objectEvent)
    {
      return false;
    }
  }

  private final class OtherFeedItem
      extends HeadlinesActivity.OtherFeedItem
  {

    public OtherFeedItem(ZdNetFeed businessObject)
    {
      super(businessObject);
    }

    @Override
    public boolean onObjectEvent(Activity activity, Object viewAttribute, View view, ZdNetFeed businessObject,
        DetailsProvider.ObjectEvent objectEvent)
    {
      if (objectEvent == DetailsProvider.ObjectEvent.Clicked)
      {
        // The inherited click handling runs first, then this activity is finished.
        super.onObjectEvent(activity, viewAttribute, view, businessObject, objectEvent);
        finish();
      }
      return true;
    }
  }

  /**
   * This attribute is used to reference the elements of the ItemList header
   */
  private final static class HeaderAttributes
  {

    private final TextView title;

    /**
     * @param view
     *          the Android view to be wrapped given by the {@link DetailsProvider.BusinessViewWrapper#createNewView(Activity, Object)} method
     */
    public HeaderAttributes(View view)
    {
      this.title = (TextView) view.findViewById(R.id.topicTitle);
    }

    /**
     * Fulfills the various UI elements given the header.
     * 
     * @param businessObject
     *          the header
     */
    public void update(String businessObject)
    {
      title.setText(businessObject);
    }

  }

  /**
   * This class presents a header title.
   * 
   */
  private final static class HeaderItem
      extends DetailsProvider.BusinessViewWrapper<String>
  {

    public HeaderItem(String businessObject)
    {
      super(businessObject);
    }

    @Override
    protected View createNewView(Activity activity, String businessObject)
    {
      return LayoutInflater.from(activity).inflate(R.layout.headlines_header_item, null);
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, String businessObject)
    {
      return new HeaderAttributes(view);
    }

    @Override
    protected void updateView(Activity activity, Object viewAttribute, View view, String businessObject, int position)
    {
      ((HeaderAttributes) viewAttribute).update(businessObject);
    }

    @Override
    public int getType(int position, String businessObject)
    {
      return 0;
    }
  }
}
