package com.talvovel.smarties.service;

import com.talvovel.droid4me.cache.Persistence;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.util.StatefulDefaultHandler;
import com.talvovel.droid4me.ws.WSUriStreamParser;
import com.talvovel.droid4me.ws.WebServiceCaller;
import com.talvovel.droid4me.wscache.BackedWSUriStreamParser;
import com.talvovel.smarties.bo.ImageDescriptionFeed;
import com.talvovel.smarties.bo.NationalGeographicFeed;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.FactoryConfigurationError;

import org.apache.commons.lang.StringEscapeUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * The {@link WebServiceCaller} implementation to retrieve information from the National Geographic.
 */
public final class NationalGeographicWs extends WebServiceCaller
{

  /**
   * volatile is required by the double-checked locking in getInstance. Without it, another thread
   * could see a non-null reference to a partly constructed instance.
   */
  private static volatile NationalGeographicWs instance;

  public static NationalGeographicWs getInstance()
  {
    // The outer check avoids locking once the instance exists. The inner check stops two threads
    // that both passed the outer one from creating two instances.
    if (instance == null)
    {
      synchronized (NationalGeographicWs.class)
      {
        if (instance == null)
        {
          instance = new NationalGeographicWs();
        }
      }
    }
    return instance;
  }

  private final static String NGM_URL_PREFIX = "http://ngm.nationalgeographic.com";

  public static final class ContestGallery
  {

    public final String title;

    public final String url;

    public ContestGallery(String title, String url)
    {
      this.title = title;
      this.url = url;
    }

  }

  public final BackedWSUriStreamParser.BackedUriStreamedValue<List<NationalGeographicFeed>, Void, SAXException,
      Persistence.PersistenceException> getNewsFeed = new BackedWSUriStreamParser.BackedUriStreamedValue<List<NationalGeographicFeed>,
      Void, SAXException, Persistence.PersistenceException>(Persistence.getInstance(0), this)
  {

    public WSUriStreamParser.UrlWithCallTypeAndBody computeUri(Void parameter)
    {
      return new WSUriStreamParser.UrlWithCallTypeAndBody("http://feeds.nationalgeographic.com/ng/News/News_Main");
    }

    public List<NationalGeographicFeed> parse(Void parameter, InputStream inputStream)
        throws SAXException
    {
      final List<NationalGeographicFeed> result = new ArrayList<NationalGeographicFeed>();
      final DefaultHandler2 saxHandler = new StatefulDefaultHandler()
      {

        private final StringHolder title = new StringHolder();

        private final StringHolder description = new StringHolder();

        private final StringHolder imageUrl = new StringHolder();

        private final StringHolder link = new StringHolder();

        private NationalGeographicFeed feed;

        @Override
        protected void onStartElement(String localName, Attributes attributes)
        {
          // The nested checks let the first matching rule claim the element. Elements matching
          // none of them are ignored.
          if (catchCharacters("title", "item", 3, title) == false)
          {
            if (catchCharacters("description", "item", 3, description) == false)
            {
              if (catchCharacters("origEnclosureLink", "item", 3, imageUrl) == false)
              {
                if (catchCharacters("link", "item", 3, link) == false)
                {
                }
              }
            }
          }
        }

        @Override
        protected void onEndElement(String localName)
        {
          if (meetCriteria(localName, "item", 2))
          {
            // Entities are decoded before the markup cut below, so an escaped "&lt;" in the
            // description also counts as the start of a tag.
            final String feedTitle = StringEscapeUtils.unescapeHtml(title.get());
            String feedDesc = StringEscapeUtils.unescapeHtml(description.get());
            // Keeps only the text which precedes the embedded HTML markup, if any
            final int tagIndex = feedDesc == null ? -1 : feedDesc.indexOf("<");
            // A null description gives -1 here and is passed on as null.
            if (tagIndex != -1)
            {
              feedDesc = feedDesc.substring(0, tagIndex);
            }
            final String urlPhoto = imageUrl.get();
            final String urlNews = link.get();
            feed = new NationalGeographicFeed(urlPhoto, feedTitle, feedDesc, urlNews);
            result.add(feed);
          }
        }

      };
      try
      {
        NationalGeographicWs.this.parseSax(saxHandler, inputStream);
        return (result);
      } catch (FactoryConfigurationError e)
      {
        // FactoryConfigurationError is an Error, not an Exception, so it is converted into the
        // declared SAXException. The original error is not attached as its cause.
        throw new SAXException("Cannot create a SAX parser!");
      } catch (IOException exception)
      {
        // I/O failures are wrapped so that callers only have to deal with SAXException.
        throw new SAXException(exception);
      }
    }
  };

  /**
   * Used to access the contest galleries of a given year, grouped by theme.
   */
  public final BackedWSUriStreamParser.BackedUriStreamedMap<Map<String, List<ContestGallery>>, Integer, IOException,
      Persistence.PersistenceException> contests = new BackedWSUriStreamParser.BackedUriStreamedMap<Map<String, List<ContestGallery>>,
      Integer, IOException, Persistence.PersistenceException>(Persistence.getInstance(0), this)
  {

    // Group 1 is the theme name. Group 2 is the text after the span and is not used. For example,
    // "<strong>Nature</strong></span> (12)<br/>" yields the theme "Nature".
    private final Pattern spanPattern = Pattern.compile("<strong>([^<]*)</strong></span>([^<]*)<br/>");

    private final Pattern optionPattern = Pattern.compile("<option value=\"([^\"]*)\">([^<]*)</option>");

    public WSUriStreamParser.UrlWithCallTypeAndBody computeUri(Integer parameter)
    {
      // A year N gives ".../photo-contest/N-galleries". A null year throws NullPointerException in
      // toString.
      return new WSUriStreamParser.UrlWithCallTypeAndBody("http://ngm.nationalgeographic.com/photo-contest/" + parameter.toString() + "-galleries");
    }

    public Map<String, List<ContestGallery>> parse(Integer parameter, InputStream inputStream) throws IOException
    {
      final Map<String, List<ContestGallery>> result = new HashMap<String, List<ContestGallery>>();

      String string = NationalGeographicWs.getString(inputStream);

      final Matcher spanMatcher = spanPattern.matcher(string);
      final List<String> themes = new ArrayList<String>();
      // Where each theme's heading starts on the page
      final List<Integer> headings = new ArrayList<Integer>();
      while (spanMatcher.find())
      {
        final String theme = spanMatcher.group(1);
        themes.add(theme);
        headings.add(spanMatcher.start());
      }

      for (int index = 0; index < themes.size(); index++)
      {
        final String theme = themes.get(index);
        final List<NationalGeographicWs.ContestGallery> list = new ArrayList<NationalGeographicWs.ContestGallery>();
        final String subString;
        if (index < themes.size() - 1)
        {
          // Each theme's section runs from its heading to the next theme's heading. This attributes
          // each option to the theme heading before it. For example, themes "People" then "Places"
          // give "People" the text between the two headings.
          subString = string.substring(headings.get(index), headings.get(index + 1));
        }
        else
        {
          // The final theme's section runs to the end of the page.
          subString = string.substring(headings.get(index));
        }

        final Matcher optionMatcher = optionPattern.matcher(subString);
        while (optionMatcher.find())
        {
          list.add(new ContestGallery(optionMatcher.group(2), optionMatcher.group(1)));
          // For information, we seem to have the following matching groups: 1: the URL; 2: the gallery title
        }
        // Themes without any gallery option are left out of the map. It is a HashMap, so the page
        // order of themes is not preserved.
        if (list.size() > 0)
        {
          result.put(theme, list);
        }
      }
      return (result);
    }
  };

  /**
   * Used to access all the images which compose a gallery.
   */
  public final BackedWSUriStreamParser.BackedUriStreamedMap<List<ImageDescriptionFeed>, String, SAXException, Persistence.PersistenceException> contestSeries = new BackedWSUriStreamParser.BackedUriStreamedMap<List<ImageDescriptionFeed>, String, SAXException, Persistence.PersistenceException>(Persistence.getInstance(0), this)
  {

    public WSUriStreamParser.UrlWithCallTypeAndBody computeUri(String parameter)
    {
      // The parameter is appended directly to a prefix without a trailing slash, so it must be a
      // path starting with "/".
      return new WSUriStreamParser.UrlWithCallTypeAndBody(NGM_URL_PREFIX + parameter);
    }

    public List<ImageDescriptionFeed> parse(String parameter, InputStream inputStream) throws SAXException
    {
      final List<ImageDescriptionFeed> result = new ArrayList<ImageDescriptionFeed>();
      final DefaultHandler2 saxHandler = new StatefulDefaultHandler()
      {

        private final StringHolder imageUrl = new StringHolder();

        private final StringHolder title = new StringHolder();

        private final StringHolder description = new StringHolder();

        @Override
        protected void onStartElement(String localName, Attributes attributes)
        {
          // The same first-match rule applies here. Elements other than image, yscredit and
          // caption under photo are ignored.
          if (catchCharacters("image", "photo", 2, imageUrl) == false)
          {
            if (catchCharacters("yscredit", "photo", 2, title) == false)
            {
              if (catchCharacters("caption", "photo", 2, description) == false)
              {
              }
            }
          }
        }

        @Override
        protected void onEndElement(String localName)
        {
          if (meetCriteria(localName, "photo", 1))
          {
            final String theTitle = title.get();
            final int lastIndexOf = theTitle == null ? -1 : theTitle.lastIndexOf("Photo and caption by ");
            // The 21 characters skipped are the length of "Photo and caption by ": the credit is cut
            // right after that phrase, wherever it stands. The credit is trimmed only when that
            // phrase occurs in it; otherwise it is kept whole, and a null credit stays null.
            result.add(new ImageDescriptionFeed(NGM_URL_PREFIX + imageUrl.get(), lastIndexOf == -1 ? theTitle : theTitle.substring(lastIndexOf + 21), description.get()));
          }
        }

      };
      try
      {
        NationalGeographicWs.this.parseSax(saxHandler, inputStream);
        return (result);
      } catch (FactoryConfigurationError e)
      {
        throw new SAXException("Cannot create a SAX parser!");
      } catch (IOException exception)
      {
        throw new SAXException(exception);
      }
    }
  };

  private NationalGeographicWs()
  {
  }
  
  @Override
  protected String getUrlEncoding()
  {
    return "UTF-8";
  }

  /**
   * Retrieves the news of the National Geographic RSS feed.
   * 
   * @throws Values.CacheException
   *           if an error occurred when parsing the RSS feed 
   */
  public List<NationalGeographicFeed> getNewsFeed(boolean fromCache) throws Values.CacheException
  {
    return (getNewsFeed.backed.getMemoryValue(fromCache, null));
  }

  /**
   * @throws Values.CacheException
   *           if an error occurred when accessing to the National Geographic site
   */
  public Map<String, List<ContestGallery>> getContestGalleries(boolean fromCache, int year) throws Values.CacheException
  {
    return (contests.backed.getMemoryValue(fromCache, Integer.valueOf(year)));
  }
  
  /**
   * @throws Values.CacheException
   *           if an error occurred when accessing to the National Geographic site
   */
  public List<ImageDescriptionFeed> getContestGallery(boolean fromCache, String galleryUrl) throws Values.CacheException
  {
    return (contestSeries.backed.getMemoryValue(fromCache, galleryUrl));
  }

}
