package com.talvovel.smarties.service;

import com.talvovel.droid4me.cache.Persistence;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.ws.WSUriStreamParser;
import com.talvovel.droid4me.ws.WebServiceCaller;
import com.talvovel.droid4me.wscache.BackedWSUriStreamParser;
import com.talvovel.smarties.bo.ZdNetFeed;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.SAXException;

/**
 * Socket de connexion du flux mobile Zdnet.
 * 
 */
public class ZdNetMobileWs
    extends WebServiceCaller
{

  /**
   * Volatile so a thread that skips the lock in getInstance never sees a partly built instance.
   */
  private static volatile ZdNetMobileWs instance;

  /**
   * Pattern de selection de l'article a partir du flux web
   */
  private static final Pattern patternArticle = Pattern.compile("</script>(.+)<p class=\"back\">",
      Pattern.DOTALL);

  private ZdNetMobileWs()
  {
  }

  @SuppressWarnings("synthetic-access")
  public static ZdNetMobileWs getInstance()
  {
    // Double-checked: the outer test avoids locking once the instance exists, and the inner test
    // stops two threads that both passed the outer test from each creating one.
    if (ZdNetMobileWs.instance == null)
    {
      synchronized (ZdNetMobileWs.class)
      {
        if (ZdNetMobileWs.instance == null)
        {
          ZdNetMobileWs.instance = new ZdNetMobileWs();
        }
      }
    }

    return ZdNetMobileWs.instance;
  }

  @Override
  protected String getUrlEncoding()
  {
    return "UTF-8";
  }

  /**
   * Recupere le corps de l'article.
   * 
   * @param feed
   *          l'article en question
   * @return le texte de l'article pouvant etre formate en html
   * @throws CacheException
   *           si un probleme survient lors de la connection
   */
  public String getNewsArticle(ZdNetFeed feed)
      throws Values.CacheException
  {
    // The feed itself is the cache key. Unlike the feed lists, this always passes true and gives
    // the caller no choice.
    return getArticle.backed.getMemoryValue(true, feed);
  }

  /**
   * Definit les parametres de la connexion pour recuperer le contenu de l'article.
   */
  private final BackedWSUriStreamParser.BackedUriStreamedMap<String, ZdNetFeed, SAXException, Persistence.PersistenceException> getArticle = new BackedWSUriStreamParser.BackedUriStreamedMap<String, ZdNetFeed, SAXException, Persistence.PersistenceException>(
      Persistence.getInstance(0), this)
  {

    @Override
    public WSUriStreamParser.UrlWithCallTypeAndBody computeUri(ZdNetFeed parameter)
    {
      return new WSUriStreamParser.UrlWithCallTypeAndBody(parameter.mobileUrl, WebServiceCaller.CallType.Get, null);
    }

    @Override
    public String parse(ZdNetFeed parameter, InputStream inputStream)
        throws SAXException
    {
      try
      {
        // DOTALL lets the greedy group span newlines, so it takes everything from the first
        // "</script>" to the last "<p class=\"back\">".
        String html = WebServiceCaller.getString(inputStream);

        String article = null;

        Matcher m = patternArticle.matcher(html);
        if (m.find())
        {
          article = m.group(1);
        }
        // Null when the markers are missing; a failed read is thrown, as the declared SAXException.
        return article;

      }
      catch (IOException e)
      {
        throw new SAXException(e);
      }

    }
  };
}
