package com.talvovel.smarties.service;

import android.text.Html;

import com.talvovel.droid4me.cache.Persistence;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.util.StatefulDefaultHandler;
import com.talvovel.droid4me.ws.WSUriStreamParser;
import com.talvovel.droid4me.ws.WebServiceCaller;
import com.talvovel.droid4me.wscache.BackedWSUriStreamParser;
import com.talvovel.smarties.bo.ZdNetFeed;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.FactoryConfigurationError;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Point d'accès au connecteur webservice du flux Zdnet.
 * 
 */
public final class ZdNetWs
    extends WebServiceCaller
{

  /**
   * Volatile so a thread that skips the lock in getInstance never sees a partly built instance.
   */
  private static volatile ZdNetWs instance;

  private ZdNetWs()
  {
  }

  @SuppressWarnings("synthetic-access")
  public static ZdNetWs getInstance()
  {
    // Double-checked: the outer test avoids locking once the instance exists, and the inner test
    // stops two threads that both passed the outer test from each creating one.
    if (ZdNetWs.instance == null)
    {
      synchronized (ZdNetWs.class)
      {
        if (ZdNetWs.instance == null)
        {
          ZdNetWs.instance = new ZdNetWs();
        }
      }
    }

    return ZdNetWs.instance;
  }

  /**
   * L'url permettant de recuperer les fils rss de ZDNet fr
   */
  private static final String ZDNET_URL_RSS_FR = "http://www.zdnet.fr/feeds/rss";

  /**
   * Les categories d'articles
   */
  public static final String CATEGORY_ACTUALITES = "/actualites/";

  public static final String CATEGORY_LIVRES_BLANCS = "/livres-blancs/";

  public static final String CATEGORY_PRODUITS = "/produits/";

  public static final String CATEGORY_INFORMATIQUE = "/actualites/informatique/";

  public static final String CATEGORY_INTERNET = "/actualites/internet/";

  public static final String CATEGORY_TELECOMS = "/actualites/telecoms/";

  public static final String CATEGORY_IT_MANAGEMENT = "/actualites/it-management/";

  private static final String ZDNET_URL_MOBILE = "http://www.zdnet.fr/services/mobile/actualites/";

  /**
   * Pattern de selection de l'id d'un article a partir du flux web RSS
   */
  private static final Pattern patternIdZdnet = Pattern.compile(".*-(\\d+).htm.*");

  @Override
  protected String getUrlEncoding()
  {
    return "ISO-8859-1";
  }

  /**
   * Recupere la liste des news sur le flux web pour la categorie generale.
   * 
   * @param fromCache
   *          si elle peut recuperer de la memoire
   * @return la liste des news
   * @throws CacheException
   *           si un probleme est survenu lors de la recuperation des elements
   */
  public List<ZdNetFeed> getGeneralNewsFeed(boolean fromCache)
      throws Values.CacheException
  {
    // The key is the RSS base with the category path appended, so each category is cached on its
    // own. The constants start with a slash because nothing is inserted between the two parts.
    return getNewsFeed.backed.getMemoryValue(fromCache, ZdNetWs.ZDNET_URL_RSS_FR + ZdNetWs.CATEGORY_ACTUALITES);
  }

  /**
   * Recupere la liste des news sur le flux web pour la section Internet & Réseaux.
   * 
   * @param fromCache
   *          si elle peut recuperer de la memoire
   * @return la liste des news
   * @throws CacheException
   *           si un probleme est survenu lors de la recuperation des elements
   */
  public List<ZdNetFeed> getInternetNewsFeed(boolean fromCache)
      throws Values.CacheException
  {
    return getNewsFeed.backed.getMemoryValue(fromCache,
        ZdNetWs.ZDNET_URL_RSS_FR + ZdNetWs.CATEGORY_INTERNET);
  }

  /**
   * Recupere la liste des news sur le flux web pour la section Informatique.
   * 
   * @param fromCache
   *          si elle peut recuperer de la memoire
   * @return la liste des news
   * @throws CacheException
   *           si un probleme est survenu lors de la recuperation des elements
   */
  public List<ZdNetFeed> getITNewsFeed(boolean fromCache)
      throws Values.CacheException
  {
    return getNewsFeed.backed.getMemoryValue(fromCache,
        ZdNetWs.ZDNET_URL_RSS_FR + ZdNetWs.CATEGORY_INFORMATIQUE);
  }

  /**
   * Recupere la liste des news sur le flux web pour la section Telecom.
   * 
   * @param fromCache
   *          si elle peut recuperer de la memoire
   * @return la liste des news
   * @throws CacheException
   *           si un probleme est survenu lors de la recuperation des elements
   */
  public List<ZdNetFeed> getTelecomNewsFeed(boolean fromCache)
      throws Values.CacheException
  {
    return getNewsFeed.backed.getMemoryValue(fromCache,
        ZdNetWs.ZDNET_URL_RSS_FR + ZdNetWs.CATEGORY_TELECOMS);
  }

  /**
   * Recupere la liste des news sur le flux web pour la section IT Management.
   * 
   * @param fromCache
   *          si elle peut recuperer de la memoire
   * @return la liste des news
   * @throws CacheException
   *           si un probleme est survenu lors de la recuperation des elements
   */
  public List<ZdNetFeed> getITManagementNewsFeed(boolean fromCache)
      throws Values.CacheException
  {
    return getNewsFeed.backed.getMemoryValue(fromCache,
        ZdNetWs.ZDNET_URL_RSS_FR + ZdNetWs.CATEGORY_IT_MANAGEMENT);
  }

  /**
   * Recupere la liste des news sur le flux web pour la section Produits.
   * 
   * @param fromCache
   *          si elle peut recuperer de la memoire
   * @return la liste des news
   * @throws CacheException
   *           si un probleme est survenu lors de la recuperation des elements
   */
  public List<ZdNetFeed> getProductsNewsFeed(boolean fromCache)
      throws Values.CacheException
  {
    return getNewsFeed.backed.getMemoryValue(fromCache,
        ZdNetWs.ZDNET_URL_RSS_FR + ZdNetWs.CATEGORY_PRODUITS);
  }

  /**
   * Recupere la liste des news sur le flux web pour la section Livres blancs.
   * 
   * @param fromCache
   *          si elle peut recuperer de la memoire
   * @return la liste des news
   * @throws CacheException
   *           si un probleme est survenu lors de la recuperation des elements
   */
  public List<ZdNetFeed> getWhiteBookNewsFeed(boolean fromCache)
      throws Values.CacheException
  {
    return getNewsFeed.backed.getMemoryValue(fromCache,
        ZdNetWs.ZDNET_URL_RSS_FR + ZdNetWs.CATEGORY_LIVRES_BLANCS);
  }

  /**
   * Recupere la liste des news sur le flux web correspondant a la categorie cliquee.
   * 
   * @param fromCache
   *          si elle peut recuperer de la memoire
   * @param section
   *          le chemin de la categorie
   * @return la liste des news de la categorie
   * @throws CacheException
   *           si un probleme est survenu lors de la recuperation des elements
   */
  public List<ZdNetFeed> getNewsForSection(boolean fromCache, String section)
      throws Values.CacheException
  {
    // Section is appended with no separator, so it must start with "/" like the CATEGORY_
    // constants.
    return getNewsFeed.backed.getMemoryValue(fromCache, ZdNetWs.ZDNET_URL_RSS_FR + section);
  }

  /**
   * Assemble les balises du flux web en une liste d'articles se basant sur l'objet ZdNetFeed.
   * Parse les flux SAX grâce au SAXHandler.
   */
  private final BackedWSUriStreamParser.BackedUriStreamedMap<List<ZdNetFeed>, String, SAXException, Persistence.PersistenceException> getNewsFeed = new BackedWSUriStreamParser.BackedUriStreamedMap<List<ZdNetFeed>, String, SAXException, Persistence.PersistenceException>(
      Persistence.getInstance(0), this)
  {

    @Override
    public WSUriStreamParser.UrlWithCallTypeAndBody computeUri(String newsFeedUri)
    {
      return new WSUriStreamParser.UrlWithCallTypeAndBody(newsFeedUri);
    }

    @Override
    public List<ZdNetFeed> parse(String newsFeedUri, InputStream inputStream)
        throws SAXException
    {
      // A new list is built for each parse. The handler below fills it, and it is returned only
      // once the whole stream has been read.
      final List<ZdNetFeed> newsFeedList = new ArrayList<ZdNetFeed>();
      final DefaultHandler2 saxHandler = new StatefulDefaultHandler()
      {

        private final StringHolder title = new StringHolder();

        private final StringHolder description = new StringHolder();

        private final StringHolder link = new StringHolder();

        private final StringHolder category = new StringHolder();

        private final StringHolder pubDate = new StringHolder();

        private String urlImage;

        private ZdNetFeed feed;

        @Override
        protected void onStartElement(String localName, Attributes attributes)
        {
          // Only an enclosure directly inside an item, at depth 3, supplies the image.
          if (meetCriteria(localName, "enclosure", "item", 3) == true)
          {
            urlImage = attributes.getValue("url");
          }
          // Each catchCharacters call does its work itself, so the branch bodies are empty. The
          // else-if chain stops at the first tag that matches.
          if (catchCharacters("title", "item", 3, title) == true)
          {
          }
          else if (catchCharacters("description", "item", 3, description) == true)
          {
          }
          else if (catchCharacters("link", "item", 3, link) == true)
          {
          }
          else if (catchCharacters("category", "item", 3, category) == true)
          {
          }
          else if (catchCharacters("pubDate", "item", 3, pubDate) == true)
          {
          }
        }

        @Override
        protected void onEndElement(String localName)
        {
          // Closing an item at depth 2 turns the captured fields into one ZdNetFeed.
          if (meetCriteria(localName, "item", 2) == true)
          {
            // Html.fromHtml turns markup and entities in the title and description into plain
            // text. Link, category and date are kept as received.
            String titleNews = Html.fromHtml(title.get()).toString();
            String urlNews = link.get();
            String descNews = Html.fromHtml(description.get()).toString();
            String categoryNews = category.get();
            String datePubNews = pubDate.get();

            // If the link has no "-digits.htm" part, the id stays -1 and the mobile URL is built
            // with -1.
            int idArticleZdnet = -1;
            // Greedy ".*" makes the group take the last digits before ".htm". For example,
            // "...-39380123.htm" gives 39380123.
            Matcher m = patternIdZdnet.matcher(urlNews);
            if (m.find())
            {
              idArticleZdnet = Integer.parseInt(m.group(1));
            }

            // For example, id 39380123 gives ZDNET_URL_MOBILE + "0,3800007343,39380123,00.htm".
            String urlMobileNews = ZdNetWs.ZDNET_URL_MOBILE + "0,3800007343," + idArticleZdnet + ",00.htm";
            feed = new ZdNetFeed(urlImage, titleNews, descNews.trim(), urlNews, urlMobileNews,
                categoryNews, datePubNews, idArticleZdnet);

            newsFeedList.add(feed);
            // Reset so an item without an enclosure does not inherit the previous item's image. An
            // item before any enclosure still gets null.
            urlImage = "";
          }
        }
      };

      try
      {
        ZdNetWs.this.parseSax(saxHandler, inputStream);
        return newsFeedList;
      }
      catch (FactoryConfigurationError e)
      {
        throw new SAXException("Cannot create a SAX parser!");
      }
      catch (IOException e)
      {
        throw new SAXException(e);
      }
    }
  };

}
