/*
 * Builds the headlines screen as one list of typed rows: a horizontal category picker, a header,
 * up to four detailed feeds, a header, an image gallery of the remaining feeds, another header,
 * and those remaining feeds as text rows. retrieveBusinessObjectsList builds the category list on
 * first use, fetches the feeds of the current category, and wraps each row in a
 * BusinessViewWrapper whose getType picks one of the five view types declared by getViewTypeCount.
 * The static category field and the reloadData flag are shared state: a category click or the
 * refresh button changes them and then asks the framework to retrieve again, which passes
 * !reloadData as the useCache flag. Clicking a detailed feed or a gallery image opens
 * GalleryArticleActivity with the article id and the category path.
 */
package com.talvovel.smarties.module.headlines;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovel.droid4me.app.SmartActivity;
import com.talvovel.droid4me.cache.Values.CacheException;
import com.talvovel.droid4me.ext.download.AdvancedImageDownloader;
import com.talvovel.droid4me.ext.download.AdvancedImageDownloader.TemporaryAndNoImageSpecs;
import com.talvovel.droid4me.ext.widget.SmartAdapterView;
import com.talvovel.droid4me.ext.widget.SmartAdapterView.OnItemClickListener;
import com.talvovel.droid4me.ext.widget.SmartAdapterView.OnItemSelectedListener;
import com.talvovel.droid4me.ext.widget.SmartGallery;
import com.talvovel.droid4me.ext.widget.SmartGallery.LayoutParams;
import com.talvovel.droid4me.framework.DetailsProvider.BusinessViewWrapper;
import com.talvovel.droid4me.framework.DetailsProvider.ObjectEvent;
import com.talvovel.droid4me.framework.LifeCycle.BusinessObjectUnavailableException;
import com.talvovel.droid4me.framework.LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy;
import com.talvovel.droid4me.menu.StaticMenuCommand;
import com.talvovel.smarties.R;
import com.talvovel.smarties.SmartiesApplication;
import com.talvovel.smarties.bo.ZdNetFeed;
import com.talvovel.smarties.service.ZdNetWs;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The main activity which displays the "Headlines' screen.
 */
public final class HeadlinesActivity
    extends HeadlinesListActivity
    implements BusinessObjectsRetrievalAsynchronousPolicy, OnClickListener
{

  /**
   * One implementation per news section; each asks the ZdNetWs singleton for that section's feeds
   * and passes useCache through unchanged.
   */
  public interface ZDNetCategory
  {
    List<ZdNetFeed> getRSSFlow(boolean useCache)
        throws CacheException;
  }

  /**
   * Each of the seven feed classes below calls exactly one ZdNetWs getter, so switching section
   * only changes which object a Category holds.
   */
  private static final class GeneralNewsFeed
      implements ZDNetCategory
  {

    public List<ZdNetFeed> getRSSFlow(boolean useCache)
        throws CacheException
    {
      return ZdNetWs.getInstance().getGeneralNewsFeed(useCache);
    }

  }

  private static final class InternetNewsFeed
      implements ZDNetCategory
  {

    public List<ZdNetFeed> getRSSFlow(boolean useCache)
        throws CacheException
    {
      return ZdNetWs.getInstance().getInternetNewsFeed(useCache);
    }

  }

  private static final class ITNewsFeed
      implements ZDNetCategory
  {

    public List<ZdNetFeed> getRSSFlow(boolean useCache)
        throws CacheException
    {
      return ZdNetWs.getInstance().getITNewsFeed(useCache);
    }

  }

  private static final class TelecomNewsFeed
      implements ZDNetCategory
  {

    public List<ZdNetFeed> getRSSFlow(boolean useCache)
        throws CacheException
    {
      return ZdNetWs.getInstance().getTelecomNewsFeed(useCache);
    }

  }

  private static final class ITManagementNewsFeed
      implements ZDNetCategory
  {

    public List<ZdNetFeed> getRSSFlow(boolean useCache)
        throws CacheException
    {
      return ZdNetWs.getInstance().getITManagementNewsFeed(useCache);
    }

  }

  private static final class ProductsNewsFeed
      implements ZDNetCategory
  {

    public List<ZdNetFeed> getRSSFlow(boolean useCache)
        throws CacheException
    {
      return ZdNetWs.getInstance().getProductsNewsFeed(useCache);
    }
  }

  private static final class WhiteBookNewsFeed
      implements ZDNetCategory
  {

    public List<ZdNetFeed> getRSSFlow(boolean useCache)
        throws CacheException
    {
      return ZdNetWs.getInstance().getWhiteBookNewsFeed(useCache);
    }
  }

  /**
   * Pairs a feed fetcher with a display name, shown in the picker and the section header, and a
   * path, sent as the "category" extra and used to match sections by value.
   */
  public static final class Category
  {
    public final ZDNetCategory zdNetCategory;

    public final String categoryName;

    public final String categoryPath;

    public Category(ZDNetCategory zdnetCategory, String categoryName, String categoryPath)
    {
      this.zdNetCategory = zdnetCategory;
      this.categoryName = categoryName;
      this.categoryPath = categoryPath;
    }

    /**
     * A CacheException from the fetcher propagates here and is turned into
     * BusinessObjectUnavailableException by retrieveBusinessObjectsList.
     */
    public List<ZdNetFeed> getRssFlow(boolean useCache)
        throws CacheException
    {
      return zdNetCategory.getRSSFlow(useCache);
    }
  }

  /**
   * Holds the views used to display a {@link ZdNetFeed feed} of the other news, on a {@link HeadlinesActivity} screen.
   */
  public static final class OtherFeedAttributes
  {

    private final TextView title;

    private final TextView category;

    private final TextView pubDate;

    /**
     * Looks the three text views up once per inflated row, so a recycled row only needs its text
     * reset in update.
     */
    public OtherFeedAttributes(View view)
    {
      title = (TextView) view.findViewById(R.id.itemTitle);
      category = (TextView) view.findViewById(R.id.itemCategory);
      pubDate = (TextView) view.findViewById(R.id.itemPubDate);
    }

    /**
     * The title is upper-cased before display, and publicationDateString is expected to be filled
     * already, since retrieveBusinessObjectsList formats every feed's date before it builds any
     * wrapper.
     */
    public void update(ZdNetFeed feed, OtherFeedItem view)
    {
      title.setText(feed.title.toUpperCase());
      category.setText(feed.category);
      pubDate.setText(feed.publicationDateString);
    }

  }

  /**
   * A view wrapper which indicates how to build/bind a {@link ZdNetFeed feed}, when it is displayed on a {@link HeadlinesActivity} screen.
   * 
   * <p>
   * A click on the feed opens the corresponding article.
   * </p>
   * 
   */
  public static class OtherFeedItem
      extends BusinessViewWrapper<ZdNetFeed>
  {

    public OtherFeedItem(ZdNetFeed feed)
    {
      super(feed);
    }

    /**
     * Type 2 is one of the values 0 to 4 used by this screen; each must stay below
     * getViewTypeCount so the list recycles only rows of the same layout.
     */
    @Override
    public int getType(int position, ZdNetFeed businessObject)
    {
      return 2;
    }

    @Override
    protected View createNewView(Activity activity, ZdNetFeed feed)
    {
      return LayoutInflater.from(activity).inflate(R.layout.headlines_feed_other_item, null);
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, ZdNetFeed feed)
    {
      return new OtherFeedAttributes(view);
    }

    @Override
    protected void updateView(Activity activity, Object viewAttributes, View view, ZdNetFeed feed,
        int position)
    {
      ((OtherFeedAttributes) viewAttributes).update(feed, this);
    }

    @Override
    public boolean onObjectEvent(Activity activity, Object viewAttributes, View view, ZdNetFeed feed,
        ObjectEvent event)
    {
      if (event == ObjectEvent.Clicked)
      {
        // Being a static class, it starts the activity from the activity it is given instead of
        // calling viewArticle, but sends the same two extras; the static category is read at click
        // time, so the path is the section currently shown.
        activity.startActivity(new Intent(activity, GalleryArticleActivity.class).putExtra("articleId",
            feed.newsId).putExtra("category", category.categoryPath));
      }
      // The result comes from the superclass, so the framework's default event handling still runs
      // after the click.
      return super.onObjectEvent(activity, viewAttributes, view, feed, event);
    }
  }

  /**
   * A view wrapper which indicates how to build/bind a {@link ZdNetFeed feed}, when it is displayed on an {@link HeadlinesActivity} screen.
   * 
   * <p>
   * A click on the feed opens the corresponding article.
   * </p>
   * 
   */
  private final class FeedItem
      extends BusinessViewWrapper<ZdNetFeed>
  {

    public FeedItem(ZdNetFeed feed)
    {
      super(feed);
    }

    @Override
    public int getType(int position, ZdNetFeed businessObject)
    {
      // Type 1 marks the detailed rows, whose layout also carries a description and an image.
      return 1;
    }

    @Override
    protected View createNewView(Activity activity, ZdNetFeed feed)
    {
      return LayoutInflater.from(activity).inflate(R.layout.headlines_feed_item, null);
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, ZdNetFeed feed)
    {
      return new FeedAttributes(view);
    }

    @Override
    protected void updateView(Activity activity, Object viewAttributes, View view, ZdNetFeed feed,
        int position)
    {
      ((FeedAttributes) viewAttributes).update(((SmartActivity) activity).getHandler(), feed, this);
    }

    @Override
    public boolean onObjectEvent(Activity activity, Object viewAttributes, View view, ZdNetFeed feed,
        ObjectEvent event)
    {
      if (event == ObjectEvent.Clicked)
      {
        // Calls the outer viewArticle, which is why FeedItem is an inner class rather than a
        // static one.
        viewArticle(feed.newsId, category.categoryPath);
      }
      return super.onObjectEvent(activity, viewAttributes, view, feed, event);
    }

  }

  /**
   * Holds the views used to display a {@link ZdNetFeed feed}, on an {@link HeadlinesActivity} screen.
   */
  private static final class FeedAttributes
  {

    private final TextView title;

    private final TextView description;

    private final TextView category;

    private final TextView pubDate;

    private final ImageView image;

    public FeedAttributes(View view)
    {
      title = (TextView) view.findViewById(R.id.itemTitle);
      description = (TextView) view.findViewById(R.id.itemDescription);
      category = (TextView) view.findViewById(R.id.itemCategory);
      pubDate = (TextView) view.findViewById(R.id.itemPubDate);
      image = (ImageView) view.findViewById(R.id.flagView);
    }

    public void update(Handler handler, ZdNetFeed feed, FeedItem view)
    {
      title.setText(feed.title.toUpperCase());
      description.setText(feed.description);
      category.setText(feed.category);
      pubDate.setText(feed.publicationDateString);
      // The same drawable is given for the loading and the no-image case, so a feed without a
      // usable image keeps showing the loading placeholder.
      AdvancedImageDownloader.getInstance().get(image, feed.imageUrl,
          new TemporaryAndNoImageSpecs(R.drawable.zdnet_loading_photo, R.drawable.zdnet_loading_photo), handler,
          SmartiesApplication.IMAGE_INSTRUCTIONS);
    }

  }

  /**
   * A view wrapper which indicates how to build/bind a {@link String message}, when it is displayed on an {@link HeadlinesActivity} screen.
   * 
   * <p>
   * As the object which gets bound is a {@link String message}, it does not need to override any listener methods.
   * </p>
   * 
   */
  private static final class HeaderItem
      extends BusinessViewWrapper<String>
  {

    /**
     * Used for the three section headers, all sharing type 0 and one layout.
     */
    public HeaderItem(String headerTitle)
    {
      super(headerTitle);
    }

    @Override
    public int getType(int position, String businessObject)
    {
      // The TYPE is zero, since we have only one type of header
      return 0;
    }

    @Override
    protected View createNewView(Activity activity, String headerTitle)
    {
      return LayoutInflater.from(activity).inflate(R.layout.headlines_header_item, null);
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, String headerTitle)
    {
      return new HeaderAttributes(view);
    }

    @Override
    protected void updateView(Activity activity, Object viewAttributes, View view, String headerTitle, int position)
    {
      ((HeaderAttributes) viewAttributes).update(headerTitle);
    }

  }

  /**
   * Holds the view used to display a header {@link String message}, on an {@link HeadlinesActivity} screen.
   */
  private static final class HeaderAttributes
  {

    private final TextView title;

    public HeaderAttributes(View view)
    {
      title = (TextView) view.findViewById(R.id.topicTitle);
    }

    public void update(String headerTitle)
    {
      title.setText(headerTitle);
    }

  }

  /**
   * Empty adapter that retrieveBusinessObjectsList overrides anonymously for each gallery; the
   * gallery rows take it as their business object.
   */
  private static class BaseGalleryAdapter
      extends BaseAdapter
  {
    /**
     * Remembers the gallery position on the adapter instance, so rebinding a recycled row restores
     * it; each retrieval creates new adapters, so it starts again at 0.
     */
    int selectedItem = 0;

    public long getItemId(int position)
    {
      return 0;
    }

    public Object getItem(int position)
    {
      return null;
    }

    public int getCount()
    {
      return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
      return null;
    }
    
  }

  /**
   * A view wrapper which indicates how to build/bind a BaseGalleryAdapter, when it is displayed on an {@link HeadlinesActivity} screen.
   */
  private class GalleryItem
      extends BusinessViewWrapper<BaseGalleryAdapter>
  {
    @Override
    public int getType(int position, BaseGalleryAdapter businessObject)
    {
      // Type 3 is the image gallery of the feeds after the first four.
      return 3;
    }

    public GalleryItem(BaseGalleryAdapter galleryAdapter)
    {
      super(galleryAdapter);
    }

    @Override
    protected View createNewView(Activity activity, BaseGalleryAdapter galleryAdapter)
    {
      return LayoutInflater.from(activity).inflate(R.layout.headlines_sections_gallery, null);
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, BaseGalleryAdapter galleryAdapter)
    {
      return new GalleryAttributes(view);
    }

    @Override
    protected void updateView(Activity activity, Object viewAttributes, View view, BaseGalleryAdapter galleryAdapter,
        int position)
    {
      ((GalleryAttributes) viewAttributes).update(galleryAdapter);
    }

  }

  /**
   * Holds the gallery which displays the images of the other news, on an {@link HeadlinesActivity} screen.
   */
  private final class GalleryAttributes
  {
    private final SmartGallery gallery;

    public GalleryAttributes(View view)
    {
      gallery = (SmartGallery) view.findViewById(R.id.gallery);
    }

    /**
     * Restores the position saved in selectedItem, then keeps it current through the listeners,
     * which is what makes the gallery keep its place when the row is rebound.
     */
    public void update(final BaseGalleryAdapter galleryAdapter)
    {
      gallery.setAdapter(galleryAdapter);
      gallery.setSelection(galleryAdapter.selectedItem);
      gallery.setSpacing(5);
      gallery.setFocusable(true);
      gallery.setOnItemSelectedListener(new OnItemSelectedListener()
      {
        public void onItemSelected(SmartAdapterView<?> parent, View v, int position, long id)
        {
          galleryAdapter.selectedItem = position;
        }

        public void onNothingSelected(SmartAdapterView<?> parent)
        {
          // With nothing selected the saved position falls back to the first image.
          galleryAdapter.selectedItem = 0;
        }
      });
      gallery.setOnItemClickListener(new OnItemClickListener()
      {
        public void onItemClick(SmartAdapterView<?> parent, View view, int position, long id)
        {
          // The gallery starts with the fifth feed
          viewArticle(listFeeds.get(position + 4).newsId, category.categoryPath);
        }
      });
    }

  }

  /**
   * Inherits the gallery layout from GalleryItem but uses type 4 and its own attributes, which
   * mark the current section and switch section on click.
   */
  private class GalleryCategoryItem
      extends GalleryItem
  {

    public GalleryCategoryItem(BaseGalleryAdapter businessObject)
    {
      super(businessObject);
    }

    @Override
    public int getType(int position, BaseGalleryAdapter businessObject)
    {
      return 4;
    }

    @Override
    protected Object extractNewViewAttributes(Activity activity, View view, BaseGalleryAdapter galleryAdapter)
    {
      return new GalleryCategoryAttributes(view);
    }

    @Override
    protected void updateView(Activity activity, Object viewAttributes, View view, BaseGalleryAdapter galleryAdapter,
        int position)
    {
      ((GalleryCategoryAttributes) viewAttributes).update(galleryAdapter);
    }

  }

  private final class GalleryCategoryAttributes
  {
    private final SmartGallery gallery;

    public GalleryCategoryAttributes(View view)
    {
      gallery = (SmartGallery) view.findViewById(R.id.gallery);
    }

    public void update(final BaseGalleryAdapter galleryAdapter)
    {
      gallery.setAdapter(galleryAdapter);
      // The paths built in retrieveBusinessObjectsList are distinct, so at most one index matches
      // and is selected.
      for (int i = 0; i < categoryList.size(); i++)
      {
        // Categories are compared by path against the static category, which may come from an
        // earlier instance's list. If none matches, no selection is set.
        if (category.categoryPath.equals(categoryList.get(i).categoryPath) == true)
        {
          gallery.setSelection(i);
        }
      }
      gallery.setOnItemSelectedListener(new OnItemSelectedListener()
      {
        public void onItemSelected(SmartAdapterView<?> parent, View v, int position, long id)
        {
          galleryAdapter.selectedItem = position;
        }

        public void onNothingSelected(SmartAdapterView<?> parent)
        {
          // When nothing is selected, the saved position returns to the current section's index
          // rather than to 0.
          for (int i = 0; i < categoryList.size(); i++)
          {
            if (category.categoryPath.equals(categoryList.get(i).categoryPath) == true)
            {
              galleryAdapter.selectedItem = i;
            }
          }
        }
      });
      gallery.setOnItemClickListener(new OnItemClickListener()
      {
        public void onItemClick(SmartAdapterView<?> parent, View view, int position, long id)
        {
          // Assigning the static field changes the section for every later retrieval, including
          // those of a new instance of this activity.
          category = (Category) galleryAdapter.getItem(position);
          // Setting reloadData makes the next fetch bypass the cache; the refresh below re-runs
          // retrieveBusinessObjectsList, which rebuilds every row including this picker.
          reloadData = true;
          Toast.makeText(HeadlinesActivity.this, getString(R.string.HeadLines_get_news_toast, category.categoryName),
              Toast.LENGTH_LONG).show();
          refreshBusinessObjectsAndDisplayAndNotifyBusinessObjectsChanged(true);
        }
      });
    }

  }

  /**
   * Replaced on every retrieval; the gallery click handler reads it at click time, so it always
   * indexes the most recently fetched list.
   */
  private List<ZdNetFeed> listFeeds;

  /**
   * Built once per activity instance, on its first retrieval, and holds the seven sections in
   * picker order.
   */
  private List<Category> categoryList;

  /**
   * Static, so the chosen section is shared by every instance of this activity in the process; the
   * first retrieval that finds it null picks the first section.
   */
  private static Category category;

  /**
   * Starts true so the first fetch of an instance passes useCache as false.
   */
  private boolean reloadData = true;

  @Override
  public int getViewTypeCount()
  {
    // Refers to the header, the top feeds, the other feeds, the horizontal gallery and the category view
    return 5;
  }

  @Override
  public List<? extends BusinessViewWrapper<?>> retrieveBusinessObjectsList()
      throws BusinessObjectUnavailableException
  {
    // Index order here is picker order, which GalleryCategoryAttributes relies on to find the
    // current section's position.
    if (categoryList == null)
    {
      categoryList = new ArrayList<Category>();
      categoryList.add(new Category(new GeneralNewsFeed(), getString(R.string.Headlines_header_top_news),
          "/actualites/"));
      categoryList.add(new Category(new InternetNewsFeed(), getString(R.string.Headlines_header_internet),
          "/actualites/internet/"));
      categoryList.add(new Category(new ITNewsFeed(), getString(R.string.Headlines_header_informatique),
          "/actualites/informatique/"));
      categoryList.add(new Category(new TelecomNewsFeed(), getString(R.string.Headlines_header_telecom),
          "/actualites/telecoms/"));
      categoryList.add(new Category(new ITManagementNewsFeed(), getString(R.string.Headlines_header_it_management),
          "/actualites/it-management/"));
      categoryList.add(new Category(new ProductsNewsFeed(), getString(R.string.Headlines_header_produits),
          "/produits/"));
      categoryList.add(new Category(new WhiteBookNewsFeed(), getString(R.string.Headlines_header_livre_blanc),
          "/livres-blancs/"));
    }
    if (category == null)
    {
      category = categoryList.get(0);
    }
    try
    {

      // useCache is the inverse of reloadData: on the first call reloadData is true, so the cache
      // is bypassed, then it is cleared; if getRssFlow throws, the clearing line is skipped and
      // the next attempt bypasses the cache again.
      this.listFeeds = category.getRssFlow(!reloadData);
      reloadData = false;
    }
    catch (CacheException exception)
    {
      throw new BusinessObjectUnavailableException(exception);
    }

    final List<BusinessViewWrapper<?>> wrappers = new ArrayList<BusinessViewWrapper<?>>();

    // The category picker is always the first row; onFulfillDisplayObjects scrolls the list to row
    // 1 so it starts hidden.
    wrappers.add(new GalleryCategoryItem(new BaseGalleryAdapter()
    {
      public int getCount()
      {
        return categoryList.size();
      }

      @Override
      public Category getItem(int position)
      {
        return categoryList.get(position);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
        View categoryView;
        if (convertView == null)
        {
          categoryView = LayoutInflater.from(parent.getContext()).inflate(R.layout.headlines_sections_gallery_item,
              null);
        }
        else
        {
          categoryView = convertView;
        }
        Category categoryItem = getItem(position);
        TextView textView = ((TextView) categoryView.findViewById(R.id.sectionLabel));
        textView.setText(categoryItem.categoryName);
        // The current section is highlighted only when it is the same object as the list entry,
        // compared by reference; other entries are drawn gray.
        textView.setTextColor((category == categoryItem) ? getResources().getColor(R.color.header_background) : Color.GRAY);
        return categoryView;

      }
    }));
    // Every feed gets its date formatted once, as the locale's long date, a comma and the time;
    // Date.parse throws IllegalArgumentException on a string it cannot read, which would end this
    // retrieval.
    for (ZdNetFeed feed : listFeeds)
    {
      if (feed.publicationDateString == null)
      {
        Date date = new Date(Date.parse(feed.rawPublicationDate));
        feed.publicationDateString = DateFormat.getLongDateFormat(this).format(date) + ", "
            + DateFormat.getTimeFormat(this).format(date);
      }
    }
    wrappers.add(new HeaderItem(category.categoryName));
    int i = 0;
    // Takes at most four feeds as detailed rows: with three feeds i stops at 3, with ten it stops
    // at 4.
    for (; i < 4 && i < listFeeds.size(); i++)
    {
      ZdNetFeed feed = listFeeds.get(i);
      if (feed.publicationDateString == null)
      {
        Date date = new Date(Date.parse(feed.rawPublicationDate));
        feed.publicationDateString = DateFormat.getLongDateFormat(this).format(date) + ", "
            + DateFormat.getTimeFormat(this).format(date);
      }
      wrappers.add(new FeedItem(feed));
    }
    wrappers.add(new HeaderItem(getString(R.string.Headlines_header_news_gallery)));
    final List<String> imagesArray = new ArrayList<String>();
    // Restarts at index 4 whatever the loop above reached, so with four or fewer feeds the gallery
    // adapter is empty while its header is still added.
    for (i = 4; i < listFeeds.size(); i++)
    {
      ZdNetFeed feed = listFeeds.get(i);

      imagesArray.add(feed.imageUrl);
    }
    wrappers.add(new GalleryItem(new BaseGalleryAdapter()
    {
      public int getCount()
      {
        return imagesArray.size();
      }

      @Override
      public String getItem(int position)
      {
        return imagesArray.get(position);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
        // The image size comes from dimension resources on each call and only applies to newly
        // created views.
        int w = getResources().getDimensionPixelSize(R.dimen.headlinesImageWidth);
        int h = getResources().getDimensionPixelSize(R.dimen.headlinesImageHeight);
        ImageView i;
        if (convertView == null)
        {
          i = new ImageView(HeadlinesActivity.this);
          i.setScaleType(ScaleType.FIT_XY);
          // These are the gallery's own LayoutParams, which the gallery needs to size each child.
          i.setLayoutParams(new LayoutParams(w, h));

        }
        else
        {
          i = (ImageView) convertView;
        }

        // Recycled views get the new position's URL, and the downloader fills the image through
        // the activity's handler.
        AdvancedImageDownloader.getInstance().get(i, getItem(position),
            new TemporaryAndNoImageSpecs(R.drawable.zdnet_loading_photo, R.drawable.zdnet_loading_photo),
            getHandler(), SmartiesApplication.IMAGE_INSTRUCTIONS);
        return i;
      }
    }));
    wrappers.add(new HeaderItem(getString(R.string.Headlines_header_others_news)));
    // Feeds from index 4 on appear twice: once as gallery images and once as text rows.
    for (i = 4; i < listFeeds.size(); i++)
    {
      ZdNetFeed feed = listFeeds.get(i);

      wrappers.add(new OtherFeedItem(feed));
    }
    // With ten feeds the list holds 15 rows: picker, header, four detailed feeds, header, gallery,
    // header and six other feeds; with three feeds it holds 8.
    return wrappers;
  }

  @Override
  public void onRetrieveDisplayObjects()
  {
    super.onRetrieveDisplayObjects();
    // Both header buttons report to this activity's onClick, which tells them apart by identity.
    headerAttributes.setShowRefresh(this);
    headerAttributes.setShowHome(true, this);
    headerAttributes.setShowMetroReporter(true);
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    super.onFulfillDisplayObjects();
    // We scroll automatically so that the category gallery at the top is not shown at first
    getSmartListView().getListView().setSelectionFromTop(1, 0);
  }

  /**
   * The second argument is the category path, for example "/actualites/internet/".
   */
  private void viewArticle(int articleId, String categoryPath)
  {
    // Both extras are read by GalleryArticleActivity; OtherFeedItem builds the same intent itself.
    startActivity(new Intent(this, GalleryArticleActivity.class).putExtra("articleId", articleId).putExtra(
        "category", categoryPath));
  }

  @Override
  public void onClick(View view)
  {
    // A refresh keeps the current section and only forces the next fetch past the cache.
    if (view == headerAttributes.refresh)
    {
      reloadData = true;
      refreshBusinessObjectsAndDisplayAndNotifyBusinessObjectsChanged(true);
    }
    else if (view == headerAttributes.home)
    {
      // Opens the site's home page in whichever application handles viewing that address.
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.zdnet.fr"));
      startActivity(intent);
    }
  }

  @Override
  public List<StaticMenuCommand> getMenuCommands()
  {
    // A new empty list on each call, so this screen offers no menu commands.
    return new ArrayList<StaticMenuCommand>();
  }
}
