package com.talvovel.smarties.module.headlines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvovel.droid4me.ext.widget.SmartGallery;
import com.talvovel.droid4me.framework.DetailsProvider;
import com.talvovel.smarties.R;
import com.talvovel.smarties.SmartiesHost;
import com.talvovel.smarties.bo.ZdNetFeed;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The headlines module: the headlines of a category, reading an article, and swiping between the
 * articles of a category, from the stand-in's ZDNet.fr feeds and mobile pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HeadlinesTest.ZoomingWebView.class)
public final class HeadlinesTest
{

  /**
   * A WebView which counts its zoom steps, in and out, which Robolectric's does not record.
   */
  @Implements(WebView.class)
  public static final class ZoomingWebView
      extends ShadowWebView
  {

    /**
     * The zoom-in calls less the zoom-out calls.
     */
    int zoom;

    @Implementation
    protected boolean zoomIn()
    {
      zoom++;
      return true;
    }

    @Implementation
    protected boolean zoomOut()
    {
      zoom--;
      return true;
    }

  }

  /**
   * The selected category is static, so that it outlives the screen: it is set back to none, as in
   * a new process, so that each test starts on the first category.
   */
  @Before
  public void setUp()
      throws Exception
  {
    SmartiesHost.setUp();
    final Field category = HeadlinesActivity.class.getDeclaredField("category");
    category.setAccessible(true);
    category.set(null, null);
  }

  /**
   * Headlines: the module opens on the top news, which a tap on a category replaces with that
   * category's feed, the refresh button fetches again past the cache, and home opens the site.
   */
  @Test
  public void headlines()
      throws Exception
  {
    final HeadlinesActivity headlines = openHeadlines();
    assertEquals("ZDNet.fr", ((TextView) headlines.findViewById(R.id.headerTitle)).getText().toString());
    final SmartGallery categories = gallery(row(headlines, 0));
    assertEquals(7, categories.getCount());
    assertEquals("Top news", category(categories, 0).getText().toString());
    assertEquals("White papers", category(categories, 6).getText().toString());
    assertEquals("Top news", text(row(headlines, 1), R.id.topicTitle));
    final View first = row(headlines, 2);
    assertEquals("LE HAUT DÉBIT FIXE PROGRESSE DANS LES ZONES RURALES", text(first, R.id.itemTitle));
    assertTrue(text(first, R.id.itemDescription).startsWith("Plusieurs opérateurs annoncent"));
    assertEquals("Internet", text(first, R.id.itemCategory));
    assertEquals("January 15, 2010, 5:40 PM", text(first, R.id.itemPubDate));
    waitFor("the first photo", new Callable<Boolean>()
    {
      public Boolean call()
      {
        // The stand-in's photos are 320 pixels wide, the placeholder 120
        return ((ImageView) first.findViewById(R.id.flagView)).getDrawable().getIntrinsicWidth() == 320;
      }
    });
    assertEquals("IT Management", text(row(headlines, 5), R.id.itemCategory));
    assertEquals("News in pictures", text(row(headlines, 6), R.id.topicTitle));
    final Adapter pictures = gallery(row(headlines, 7)).getAdapter();
    assertEquals(2, pictures.getCount());
    assertEquals("http://www.zdnet.fr/i/edit/ne/2010/01/photo-5.jpg", pictures.getItem(0));
    assertEquals("Other news", text(row(headlines, 8), R.id.topicTitle));
    assertEquals("TEST : UN NETBOOK DE 10 POUCES À L'AUTONOMIE RECORD", text(row(headlines, 9), R.id.itemTitle));
    assertEquals(11, list(headlines).getAdapter().getCount());

    categories.performItemClick(categories.getAdapter().getView(2, null, categories), 2, 2);
    assertEquals("Getting the news of Computing…", ShadowToast.getTextOfLatestToast());
    waitForRow(headlines, 2, "UN NOUVEAU SYSTÈME D'EXPLOITATION POUR NETBOOKS ATTENDU AU PRINTEMPS");
    assertEquals("Computing", text(row(headlines, 1), R.id.topicTitle));
    assertEquals(RuntimeEnvironment.getApplication().getResources().getColor(R.color.header_background), category(categories, 2).getCurrentTextColor());
    assertEquals(Color.GRAY, category(categories, 0).getCurrentTextColor());

    final ZdNetFeed fetched = feed(headlines, 2);
    headlines.findViewById(R.id.refresh).performClick();
    waitFor("the feed fetched again", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return feed(headlines, 2) != fetched;
      }
    });
    assertEquals(fetched.newsId, feed(headlines, 2).newsId);

    headlines.findViewById(R.id.home).performClick();
    final Intent browser = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("http://www.zdnet.fr", browser.getDataString());
  }

  /**
   * Read an article: a tap on the first item shows its body cut from the mobile page and the other
   * article of its category; previous and next wrap around the category's list; the menu zooms.
   */
  @Test
  public void readArticle()
      throws Exception
  {
    final HeadlinesActivity headlines = openHeadlines();
    final ArticlesActivity article = currentArticle(openArticle(headlines, 2));
    assertEquals("Internet", text(row(article, 0), R.id.topicTitle));
    final WebView webView = webView(article);
    final ShadowWebView.LoadDataWithBaseURL body = Shadows.shadowOf(webView).getLastLoadDataWithBaseURL();
    assertEquals("fake://m.zdnet.fr", body.baseUrl);
    assertTrue(body.data.contains("<h1>Le haut d&#233;bit fixe progresse dans les zones rurales</h1>"));
    assertTrue(body.data.contains("<script") == false && body.data.contains("Retour") == false);
    assertEquals("Also in Internet", text(row(article, 2), R.id.topicTitle));
    assertEquals("UN MOTEUR DE RECHERCHE MISE SUR LA CONFIDENTIALITÉ DES REQUÊTES", text(row(article, 3), R.id.itemTitle));
    assertEquals(4, list(article).getAdapter().getCount());

    // The page's menu: zoom in twice, then out once
    final Window window = article.getWindow();
    window.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, Menu.FIRST, 0);
    window.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, Menu.FIRST, 0);
    window.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, Menu.FIRST + 1, 0);
    assertEquals(1, ((ZoomingWebView) Shadow.extract(webView)).zoom);

    // Previous from the first article wraps to the last one, next from it back to the first
    article.findViewById(R.id.action).performClick();
    waitForRow(article, 3, "LE HAUT DÉBIT FIXE PROGRESSE DANS LES ZONES RURALES");
    assertTrue(Shadows.shadowOf(webView(article)).getLastLoadDataWithBaseURL().data.contains("confidentialit"));
    article.findViewById(R.id.search).performClick();
    waitForRow(article, 3, "UN MOTEUR DE RECHERCHE MISE SUR LA CONFIDENTIALITÉ DES REQUÊTES");
    article.findViewById(R.id.search).performClick();
    waitFor("the second article", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return list(article).getAdapter().getCount() == 2 && "Informatique".equals(text(row(article, 0), R.id.topicTitle));
      }
    });
  }

  /**
   * The other places which open an article, each on its own page of the category's list: a picture
   * of the gallery, an other item, and an article of the same category below an article, which
   * closes the article it was tapped in.
   */
  @Test
  public void eachPlaceOpensItsArticle()
      throws Exception
  {
    final HeadlinesActivity headlines = openHeadlines();
    final SmartGallery pictures = gallery(row(headlines, 7));
    pictures.performItemClick(pictures.getAdapter().getView(0, null, pictures), 0, 0);
    waitForArticle((GalleryArticleActivity) SmartiesHost.startNext(), 4, "Produits");
    waitForArticle(openArticle(headlines, 10), 5, "Internet");
    final ArticlesActivity first = currentArticle(openArticle(headlines, 2));
    waitForArticle(openArticle(first, 3), 5, "Internet");
    assertTrue(first.isFinishing());
  }

  /**
   * An article whose mobile page lacks the markers of the body shows the bundled error page.
   */
  @Test
  public void articleWithoutBody()
      throws Exception
  {
    final HeadlinesActivity headlines = openHeadlines();
    final SmartGallery strip = gallery(row(headlines, 0));
    strip.performItemClick(strip.getAdapter().getView(6, null, strip), 6, 6);
    waitForRow(headlines, 10, "LIVRE BLANC : GÉRER LE CYCLE DE VIE DES DOCUMENTS");
    final ShadowWebView webView = Shadows.shadowOf(webView(currentArticle(openArticle(headlines, 10))));
    assertEquals("file:///android_asset/headlines_article_error.html", webView.getLastLoadedUrl());
    assertEquals(null, webView.getLastLoadDataWithBaseURL());
  }

  /**
   * Swipe between articles: one page per article of the category, moved by swipes and by the
   * buttons, which go on from the page the swipes reached and wrap around.
   */
  @Test
  public void swipeBetweenArticles()
      throws Exception
  {
    final GalleryArticleActivity articles = openArticle(openHeadlines(), 2);
    assertEquals(6, pages(articles).getCount());
    assertEquals(0, currentPosition(articles));
    swipe(articles);
    waitForArticle(articles, 1, "Informatique");
    swipe(articles);
    waitForArticle(articles, 2, "Télécoms");
    articles.findViewById(R.id.search).performClick();
    waitForArticle(articles, 3, "IT Management");
    for (int click = 0; click < 4; click++)
    {
      articles.findViewById(R.id.action).performClick();
      settle();
    }
    waitForArticle(articles, 5, "Internet");
  }

  /**
   * A category whose feed fails to come: the article gallery, and an article's page, show the
   * unavailable items dialog, and their previous and next buttons do nothing.
   */
  @Test
  public void feedUnavailable()
      throws Exception
  {
    SmartiesHost.launch();
    final Intent intent = new Intent().putExtra("articleId", 1).putExtra("category", "/missing/");
    for (Class<? extends Activity> activityClass : Arrays.asList(GalleryArticleActivity.class, ArticlesActivity.class))
    {
      final Activity activity = Robolectric.buildActivity(activityClass, intent.setClass(RuntimeEnvironment.getApplication(), activityClass)).setup().get();
      waitFor("the error dialog", new Callable<Boolean>()
      {
        public Boolean call()
        {
          return ShadowAlertDialog.getLatestAlertDialog() != null;
        }
      });
      assertEquals(activity.getString(R.string.unavailableItem), Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
      ShadowAlertDialog.reset();
      activity.findViewById(R.id.action).performClick();
      activity.findViewById(R.id.search).performClick();
      settle();
      assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }
  }

  private static HeadlinesActivity openHeadlines()
      throws Exception
  {
    final ListView modules = SmartiesHost.modulesList(SmartiesHost.launch()).getSmartListView().getListView();
    modules.performItemClick(modules.getAdapter().getView(3, null, modules), 3, 3);
    final HeadlinesActivity headlines = (HeadlinesActivity) SmartiesHost.startNext();
    waitFor("the headlines", new Callable<Boolean>()
    {
      public Boolean call()
      {
        return list(headlines).getAdapter() != null && list(headlines).getAdapter().getCount() > 0;
      }
    });
    return headlines;
  }

  /**
   * Taps the row at that position and returns the article gallery it opens, once its page shows.
   */
  private static GalleryArticleActivity openArticle(HeadlinesListActivity activity, int position)
      throws Exception
  {
    final ListView list = list(activity);
    list.performItemClick(row(activity, position), position, position);
    final GalleryArticleActivity articles = (GalleryArticleActivity) SmartiesHost.startNext();
    waitFor("the article", new Callable<Boolean>()
    {
      public Boolean call()
      {
        final ArticlesActivity article = currentArticle(articles);
        return article != null && list(article).getAdapter() != null && list(article).getAdapter().getCount() > 0;
      }
    });
    return articles;
  }

  /**
   * Waits until the gallery's current page is the one at that position, showing an article of that
   * category.
   */
  private static void waitForArticle(final GalleryArticleActivity articles, final int position, final String category)
      throws Exception
  {
    waitFor("the page " + position, new Callable<Boolean>()
    {
      public Boolean call()
      {
        final ArticlesActivity article = currentArticle(articles);
        return currentPosition(articles) == position && ("ArticlesActivity" + position).equals(articles.getLocalActivityManager().getCurrentId())
            && list(article).getAdapter() != null && category.equals(text(row(article, 0), R.id.topicTitle));
      }
    });
  }

  /**
   * A swipe from right to left over the middle of the article gallery, which stops before it lifts,
   * so that the gallery moves by one page and does not fling.
   */
  private static void swipe(GalleryArticleActivity articles)
  {
    final SmartGallery gallery = pages(articles);
    final long time = SystemClock.uptimeMillis();
    final float y = gallery.getHeight() / 2f;
    gallery.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 280, y, 0));
    for (int step = 1; step <= 5; step++)
    {
      gallery.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, MotionEvent.ACTION_MOVE, 280 - step * 50, y, 0));
    }
    gallery.dispatchTouchEvent(MotionEvent.obtain(time, time + 400, MotionEvent.ACTION_MOVE, 30, y, 0));
    gallery.dispatchTouchEvent(MotionEvent.obtain(time, time + 420, MotionEvent.ACTION_UP, 30, y, 0));
    settle();
  }

  private static SmartGallery pages(GalleryArticleActivity articles)
  {
    return (SmartGallery) articles.getFrameLayout().getChildAt(0);
  }

  private static int currentPosition(GalleryArticleActivity articles)
  {
    return pages(articles).getSelectedItemPosition();
  }

  private static ArticlesActivity currentArticle(GalleryArticleActivity articles)
  {
    return (ArticlesActivity) articles.getLocalActivityManager().getCurrentActivity();
  }

  /**
   * The WebView of the article's page, as its list lays it out.
   */
  private static WebView webView(final ArticlesActivity article)
      throws Exception
  {
    settle();
    final ListView list = list(article);
    for (int index = 0; index < list.getChildCount(); index++)
    {
      if (list.getChildAt(index) instanceof WebView)
      {
        return (WebView) list.getChildAt(index);
      }
    }
    throw new AssertionError("No WebView laid out");
  }

  private static ListView list(HeadlinesListActivity activity)
  {
    return activity.getSmartListView().getListView();
  }

  /**
   * The row at that position, as the list builds it.
   */
  private static View row(HeadlinesListActivity activity, int position)
  {
    final ListView list = list(activity);
    return list.getAdapter().getView(position, null, list);
  }

  private static ZdNetFeed feed(HeadlinesListActivity activity, int position)
  {
    return (ZdNetFeed) ((DetailsProvider.BusinessViewWrapper<?>) list(activity).getAdapter().getItem(position)).getBusinessObject();
  }

  private static SmartGallery gallery(View row)
  {
    return (SmartGallery) row.findViewById(R.id.gallery);
  }

  private static TextView category(SmartGallery categories, int position)
  {
    return (TextView) categories.getAdapter().getView(position, null, categories).findViewById(R.id.sectionLabel);
  }

  private static String text(View view, int id)
  {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  private static void waitForRow(final HeadlinesListActivity activity, final int position, final String title)
      throws Exception
  {
    waitFor(title, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return list(activity).getAdapter().getCount() > position && title.equals(text(row(activity, position), R.id.itemTitle));
      }
    });
  }

  /**
   * Lets the UI thread run, frame by frame, what is due in the next two seconds: layouts, and the
   * gallery's scrolls, which post themselves again at once until they end.
   */
  private static void settle()
  {
    final ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
    for (int frame = 0; frame < 120; frame++)
    {
      ShadowSystemClock.advanceBy(Duration.ofMillis(16));
      for (int task = 0; task < 10 && looper.isIdle() == false; task++)
      {
        looper.runOneTask();
      }
    }
  }

  private static void waitFor(String what, final Callable<Boolean> condition)
      throws Exception
  {
    SmartiesHost.waitFor(what, 30000, new Callable<Boolean>()
    {
      public Boolean call()
          throws Exception
      {
        settle();
        return condition.call();
      }
    });
  }

}
