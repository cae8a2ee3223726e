package com.talvovel.droid4me.wscache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.ws.WSUriStreamParser;
import com.talvovel.droid4me.ws.WebServiceCaller;
import com.talvovel.smarties.SmartiesHost;
import com.talvovel.smarties.bo.WorldBankIndicator;
import com.talvovel.smarties.bo.ZdNetFeed;
import com.talvovel.smarties.service.LastFmWs;
import com.talvovel.smarties.service.WorldBankWs;
import com.talvovel.smarties.service.ZdNetWs;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.SAXException;

/**
 * The web services of the app, against the stand-in server, with the persistence their application
 * configures: where their business objects come from, the URIs they ask and how their SAX handlers
 * read the answers.
 */
@RunWith(RobolectricTestRunner.class)
public final class BackedWSUriStreamParserTest
{

  @Before
  public void setUp()
      throws Exception
  {
    SmartiesHost.setUp();
  }

  /**
   * The headlines as HeadlinesActivity gets them: with fromCache, the memory, else the persistence,
   * else the network; without it, the network, which refreshes the memory and the persistence. A
   * failure of the network, or a status other than 2xx, reaches the caller as a CacheException.
   */
  @Test
  public void getMemoryValue()
      throws Exception
  {
    final ZdNetWs ws = ZdNetWs.getInstance();
    final List<ZdNetFeed> refreshed = ws.getGeneralNewsFeed(false);
    assertEquals(6, refreshed.size());
    assertEquals("Le haut débit fixe progresse dans les zones rurales", refreshed.get(0).title);
    assertSame(refreshed, ws.getGeneralNewsFeed(true));
    final List<ZdNetFeed> again = ws.getGeneralNewsFeed(false);
    assertNotSame(refreshed, again);
    assertSame(again, ws.getGeneralNewsFeed(true));
    assertCacheException(new Callable<Object>()
    {
      public Object call()
          throws Exception
      {
        return ws.getNewsForSection(true, "/nothing/");
      }
    });

    offline(new Callable<Void>()
    {
      public Void call()
          throws Exception
      {
        assertCacheException(new Callable<Object>()
        {
          public Object call()
              throws Exception
          {
            return ws.getGeneralNewsFeed(false);
          }
        });
        assertSame(again, ws.getGeneralNewsFeed(true));
        // As at the next start of the app: the memory is empty, the persistence kept the answer
        final ZdNetWs restarted = newInstance(ZdNetWs.class);
        assertEquals("Le haut débit fixe progresse dans les zones rurales", restarted.getGeneralNewsFeed(true).get(0).title);
        assertCacheException(new Callable<Object>()
        {
          public Object call()
              throws Exception
          {
            return restarted.getInternetNewsFeed(true);
          }
        });
        return null;
      }
    });
  }

  /**
   * The URI is "prefix/suffix?key=value&...", with the values URL-encoded.
   */
  @Test
  public void computeUri()
  {
    final WorldBankWs.WorldBankIndicatorParameters parameters = new WorldBankWs.WorldBankIndicatorParameters();
    parameters.country = "POL";
    parameters.code = "SP.POP.TOTL";
    final String[] url = WorldBankWs.getInstance().backedQueryIndicator.computeUri(parameters).url.split("\\?");
    assertEquals("http://open.worldbank.org/countries/POL/indicators/SP.POP.TOTL", url[0]);
    assertEquals(new HashSet<String>(Arrays.asList("per_page=100", "api_key=YOUR_WORLD_BANK_API_KEY", "date=1980%3A2008")),
        new HashSet<String>(Arrays.asList(url[1].split("&"))));
    assertEquals("http://open.worldbank.org/topics?", WorldBankWs.getInstance().backedListTopics.computeUri(null).url.replaceFirst("\\?.*", "?"));
  }

  /**
   * The handlers match an element by its depth, the root being at 0, and by its parent, capture the
   * text of nested elements at once, and end the parsing when asked, the caller going on normally.
   */
  @Test
  public void handler()
      throws Exception
  {
    final List<WorldBankIndicator> indicators = WorldBankWs.getInstance().getIndicator(1);
    assertEquals(14, indicators.size());
    final WorldBankIndicator gdp = indicators.get(0);
    assertEquals("NY.GDP.MKTP.CD", gdp.id);
    assertEquals("GDP (current US$)", gdp.name);
    assertEquals("World Development Indicators", gdp.source);
    assertEquals(1, gdp.topics.size());
    assertEquals(3, gdp.topics.get(0).id);
    assertEquals("Economy and Growth", gdp.topics.get(0).name);
    assertEquals("Population, total", indicators.get(12).name);
    assertEquals(0, indicators.get(12).topics.size());

    final LastFmWs.VenuesInfo venues = LastFmWs.getInstance().getVenues(new LastFmWs.Parameter(48.86, 2.34, 10), 3);
    assertEquals(2, venues.pagesCount);
    assertEquals(7, venues.venues.size());
    final LastFmWs.Venue venue = venues.venues.get(0);
    assertEquals("Nightjar Quartet", venue.title);
    assertEquals("http://www.last.fm/event/1000001", venue.url);
    assertEquals("14 rue de la Roquette", venue.street);
    assertEquals(48.8555, venue.latitude, 0);
    assertEquals("http://userserve-ak.last.fm/serve/126/9000001.png", venue.largeImageUrl);
    assertNull(venue.mediumImageUrl);

    // Last.fm's error answer, to a method it does not know
    final Field field = LastFmWs.class.getDeclaredField("backedStreamParser");
    field.setAccessible(true);
    @SuppressWarnings("unchecked")
    final WSUriStreamParser<LastFmWs.VenuesInfo, LastFmWs.Parameter, SAXException> parser = (WSUriStreamParser<LastFmWs.VenuesInfo, LastFmWs.Parameter, SAXException>) field
        .get(LastFmWs.getInstance());
    try
    {
      parser.parse(null, WebServiceCaller.getInputStream(new WSUriStreamParser.UrlWithCallTypeAndBody("http://ws.audioscrobbler.com/2.0?method=geo.getnothing")));
      fail();
    }
    catch (SAXException exception)
    {
      assertEquals("Invalid Method - No method with that name in this package:3", exception.getMessage());
    }
  }

  /**
   * Checks that the call fails with a CacheException caused by an IOException.
   */
  private static void assertCacheException(Callable<Object> call)
      throws Exception
  {
    try
    {
      call.call();
      fail();
    }
    catch (Values.CacheException exception)
    {
      assertTrue(exception.getCause().toString(), exception.getCause() instanceof IOException);
    }
  }

  /**
   * Runs the calls with the network down: the proxy points at a closed port.
   */
  private static void offline(Callable<Void> calls)
      throws Exception
  {
    final String proxyPort = System.getProperty("http.proxyPort");
    final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    socket.close();
    System.setProperty("http.proxyPort", Integer.toString(socket.getLocalPort()));
    try
    {
      calls.call();
    }
    finally
    {
      System.setProperty("http.proxyPort", proxyPort);
    }
  }

  private static <T> T newInstance(Class<T> theClass)
      throws Exception
  {
    final Constructor<T> constructor = theClass.getDeclaredConstructor();
    constructor.setAccessible(true);
    return constructor.newInstance();
  }

}
