/*
 * Fetches the events that the Last.fm geo.getevents method reports around a point and turns its
 * XML into Venue objects. A Parameter (point, radius and page) goes to the backed stream parser.
 * That parser builds the request URI in computeUri and parses the response with a SAX handler in
 * parse. The public getVenues walks the pages one by one and merges each page's VenuesInfo into
 * one result. The single instance comes from getInstance, and the constructor is private.
 */
package com.talvovel.smarties.service;

import com.talvovel.droid4me.cache.Persistence;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.util.StatefulDefaultHandler;
import com.talvovel.droid4me.ws.WSUriStreamParser;
import com.talvovel.droid4me.ws.WebServiceCaller;
import com.talvovel.droid4me.wscache.BackedWSUriStreamParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.FactoryConfigurationError;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Allows to interrogate the Last.fm web service.
 * 
 */
public final class LastFmWs
    extends WebServiceCaller
{

  /**
   * One parsed event: the venue's location and coordinates, plus the event's title, link, start
   * date and image links.
   */
  public static final class Venue
      implements Serializable
  {

    private static final long serialVersionUID = -3853008453339351121L;

    public final String title;

    public final String country;

    public final String city;

    public final String zipCode;

    public final String street;

    public final double latitude;

    public final double longitude;

    public final String url;

    public Date date;

    public String mediumImageUrl;

    public String largeImageUrl;

    public Venue(String title, String country, String city, String zipCode, String street, double latitude, double longitude,
        ArrayList<String> artists, String url, Date date, String mediumImageUrl, String largeImageUrl)
    {
      this.title = title;
      this.country = country;
      this.city = city;
      this.zipCode = zipCode;
      this.street = street;
      this.latitude = latitude;
      this.longitude = longitude;
      this.url = url;
      this.date = date;
      this.mediumImageUrl = mediumImageUrl;
      this.largeImageUrl = largeImageUrl;
    }

    /**
     * Returns "street - city" when both are known, otherwise just the one known, or "" when both are
     * null. For example, street "12 High St" and city "Leeds" give "12 High St - Leeds".
     */
    public String getAddress()
    {
      return (street == null ? (city == null ? "" : city) : (city == null ? street : new StringBuffer(street).append(" - ").append(city).toString()));
    }

  }

  /**
   * Accumulates the events of several pages; pagesCount and eventsCount come from the totalpages
   * and total attributes of the events element.
   */
  public final static class VenuesInfo
  {

    public final List<Venue> venues = new ArrayList<Venue>();

    public int pagesCount = 0;

    public int eventsCount;

    /**
     * Appends the page's venues and overwrites both counts with that page's values, so the counts
     * always reflect the last page merged.
     */
    public void concatenate(VenuesInfo pageVenuesInfo)
    {
      venues.addAll(pageVenuesInfo.venues);
      pagesCount = pageVenuesInfo.pagesCount;
      eventsCount = pageVenuesInfo.eventsCount;
    }

  }

  /**
   * Request key: the point, the rounded radius and the 1-based page number.
   */
  public static final class Parameter
      implements Serializable
  {

    private static final long serialVersionUID = 4010354752902636801L;

    public final double latitude;

    public final double longitude;

    public final int radiusInKilometer;

    public int page;

    /**
     * Asks for the first page.
     */
    public Parameter(double latitude, double longitude, double radiusInKilometer)
    {
      this(latitude, longitude, radiusInKilometer, 1);
    }

    /**
     * With a radius of 2.3 the stored value is 3, so radii 2.3 and 3.0 build equal parameters.
     */
    public Parameter(double latitude, double longitude, double radiusInKilometer, int page)
    {
      this.latitude = latitude;
      this.longitude = longitude;
      // The radius is rounded up to a whole number of kilometers
      this.radiusInKilometer = (int) Math.ceil(radiusInKilometer);
      this.page = page;
    }

    /**
     * Copies all four fields, so getVenues can change the page of the copy without touching the
     * caller's parameter.
     */
    public Parameter(Parameter parameter)
    {
      this.latitude = parameter.latitude;
      this.longitude = parameter.longitude;
      this.radiusInKilometer = parameter.radiusInKilometer;
      this.page = parameter.page;
    }

    /**
     * Mixes all four fields with the usual factor of 31; each double's 64 bits are folded to 32 by
     * xoring the high half into the low half.
     */
    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      long temp;
      temp = Double.doubleToLongBits(latitude);
      result = prime * result + (int) (temp ^ (temp >>> 32));
      temp = Double.doubleToLongBits(longitude);
      result = prime * result + (int) (temp ^ (temp >>> 32));
      result = prime * result + page;
      result = prime * result + radiusInKilometer;
      return result;
    }

    /**
     * Doubles are compared by bit pattern, as Double.equals does, so 0.0 and -0.0 differ while NaN
     * equals NaN, which keeps equals consistent with hashCode.
     */
    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
      {
        return true;
      }
      else if (obj == null)
      {
        return false;
      }
      else if (getClass() != obj.getClass())
      {
        return false;
      }
      final Parameter other = (Parameter) obj;
      return ((Double.doubleToLongBits(latitude) == Double.doubleToLongBits(other.latitude)) && (Double
          .doubleToLongBits(longitude) == Double.doubleToLongBits(other.longitude))
          && (page == other.page) && (radiusInKilometer == other.radiusInKilometer));
    }

  }

  /**
   * The singleton of this class.
   */
  private static volatile LastFmWs instance;

  /**
   * Gets the instance of this class.
   * 
   * @return a unique instance, always the same, allocated at the first call
   */
  public static LastFmWs getInstance()
  {
    // Double-checked locking: the volatile field lets later calls skip the lock, and the second
    // check inside the lock keeps two racing first calls from building two instances.
    if (instance == null)
    {
      // It is the first call, we create an instance of this class
      synchronized (LastFmWs.class)
      {
        if (instance == null)
        {
          instance = new LastFmWs();
        }
      }
    }
    return instance;
  }

  /**
   * Maps each Parameter to its VenuesInfo, using computeUri to build the request and parse to read
   * the response stream.
   */
  private final BackedWSUriStreamParser.BackedUriStreamedMap<LastFmWs.VenuesInfo, Parameter, SAXException, Persistence.PersistenceException> backedStreamParser = new BackedWSUriStreamParser.BackedUriStreamedMap<LastFmWs.VenuesInfo, Parameter, SAXException, Persistence.PersistenceException>(
      Persistence.getInstance(0), this)
  {

    @Override
    public WSUriStreamParser.UrlWithCallTypeAndBody computeUri(Parameter parameter)
    {
      // The query carries the coordinates, the integer radius as the distance in kilometers, the
      // method name and the page, for example "2" for the second page.
      final Map<String, String> uriParameters = new HashMap<String, String>();
      uriParameters.put("lat", Double.toString(parameter.latitude));
      uriParameters.put("long", Double.toString(parameter.longitude));
      uriParameters.put("distance", Integer.toString(parameter.radiusInKilometer));
      uriParameters.put("api_key", "YOUR_LASTFM_API_KEY");
      uriParameters.put("method", "geo.getevents");
      uriParameters.put("page", Integer.toString(parameter.page));
      return new WSUriStreamParser.UrlWithCallTypeAndBody(computeUri("http://ws.audioscrobbler.com/2.0", null, uriParameters));
    }

    @Override
    public VenuesInfo parse(Parameter parameter, InputStream inputStream)
        throws SAXException
    {
      // The SAX callbacks fill result, errorMessage and errorCode, and these are checked once
      // parseSax returns.
      final VenuesInfo result = new VenuesInfo();

      final StatefulDefaultHandler.StringHolder errorMessage = new StatefulDefaultHandler.StringHolder();
      final StringBuffer errorCode = new StringBuffer();

      final DefaultHandler2 saxHandler = new StatefulDefaultHandler()
      {

        // US locale so English day and month names parse whatever the default locale is; a new
        // handler per parse call means this format is never shared between parses.
        private final SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);

        private final StringHolder title = new StringHolder();

        private final StringHolder artist = new StringHolder();

        private final StringHolder url = new StringHolder();

        private final StringHolder city = new StringHolder();

        private final StringHolder country = new StringHolder();

        private final StringHolder street = new StringHolder();

        private final StringHolder zipCode = new StringHolder();

        private final StringHolder latitude = new StringHolder();

        private final StringHolder longitude = new StringHolder();

        private final StringHolder date = new StringHolder();

        private final StringHolder largeImageUrl = new StringHolder();

        private final StringHolder mediumImageUrl = new StringHolder();

        private final ArrayList<String> artistList = new ArrayList<String>();

        @Override
        protected void onStartElement(String localName, Attributes attributes)
        {
          // The else-if chain stops at the first branch that matches, so each start element feeds
          // at most one holder.
          if (meetCriteria(localName, "events", "lfm", 1))
          {
            // These totals drive the loop condition in the public getVenues.
            result.pagesCount = Integer.valueOf(attributes.getValue("totalpages"));
            result.eventsCount = Integer.valueOf(attributes.getValue("total"));
          }
          else if (catchCharacters("title", "event", 3, title) == true)
          {
            // Does nothing
          }
          else if (catchCharacters("artist", "artists", 4, artist) == true)
          {
            artistList.add(artist.get());
          }
          else if (catchCharacters("url", "event", 3, url) == true)
          {
          }
          else if (catchCharacters("startDate", "event", 3, date) == true)
          {
          }
          else if ((meetCriteria(localName, "image", 4) == true) && (attributes.getValue("size").equals("medium"))
              && (catchCharacters("image", "venue", 4, mediumImageUrl) == true))
          {
            // Does nothing
          }
          else if ((meetCriteria(localName, "image", 4) == true) && (attributes.getValue("size").equals("large"))
              && (catchCharacters("image", "venue", 4, largeImageUrl)))
          {
            // Does nothing
          }
          else if (catchCharacters("city", "location", 5, city) == true)
          {
            // Does nothing
          }
          else if (catchCharacters("country", "location", 5, country) == true)
          {
            // Does nothing
          }
          else if (catchCharacters("street", "location", 5, street) == true)
          {
            // Does nothing
          }
          else if (catchCharacters("postalcode", "location", 5, zipCode) == true)
          {
            // Does nothing
          }
          else if (catchCharacters("lat", "point", 6, latitude) == true)
          {
            // Does nothing
          }
          else if (catchCharacters("long", "point", 6, longitude) == true)
          {
            // Does nothing
          }
          else if (catchCharacters("error", "lfm", 1, errorMessage) == true)
          {
            // A non-empty code marks the response as an error once parsing ends.
            errorCode.append(attributes.getValue("code"));
          }
        }

        @Override
        protected void onEndElement(String localName)
        {
          // At the end of each event the captured values are assembled into one Venue; events
          // without both coordinates, or whose start date fails to parse, are logged and skipped.
          if (meetCriteria(localName, "event", 2))
          {
            final String cityString = city.get();
            final String countryString = country.get();
            final String streetString = street.get();
            final String zipCodeString = zipCode.get();
            final String theLatitude = latitude.get();
            final String theLongitude = longitude.get();
            final String urlString = url.get();
            final String titleString = title.get();
            final String dateString = date.get();
            final String mediumImageUrlString = mediumImageUrl.get();
            final String largeImageUrlString = largeImageUrl.get();
            if (theLatitude != null && theLongitude != null)
            {
              try
              {
                result.venues.add(new Venue(titleString, countryString, cityString, zipCodeString, streetString, Double.parseDouble(theLatitude),
                    Double.parseDouble(theLongitude), artistList, urlString, format.parse(dateString), mediumImageUrlString, largeImageUrlString));
              }
              catch (ParseException exception)
              {
                if (LastFmWs.log.isWarnEnabled())
                {
                  LastFmWs.log.warn("Could not parse properly the venue with title '" + title + "': skipping it!", exception);
                }
              }
            }
            else
            {
              if (LastFmWs.log.isWarnEnabled())
              {
                LastFmWs.log.warn("Skipping the venue with title '" + titleString + "' because the latitude or the longitude is not defined");
              }
            }
          }
          else if (meetCriteria(localName, "error", "lfm", 1))
          {
            // After the error element nothing more is read.
            stopParsing();
          }
        }

      };

      try
      {
        LastFmWs.this.parseSax(saxHandler, inputStream);
        // An error response becomes a SAXException whose message is the error text, a colon and
        // the code.
        if (errorCode.length() > 0)
        {
          throw new SAXException(errorMessage.get() + ":" + errorCode.toString());
        }
        return result;
      }
      catch (FactoryConfigurationError e)
      {
        throw new SAXException("Cannot create a SAX parser!");
      }
      catch (IOException exception)
      {
        throw new SAXException(exception);
      }
    }

  };

  /**
   * Builds an instance of this class.
   */
  private LastFmWs()
  {
  }

  @Override
  protected String getUrlEncoding()
  {
    // Character encoding that the WebServiceCaller base uses for URLs.
    return "UTF-8";
  }

  /**
   * Fetches one page through the backed stream parser, with the Parameter, page included, as key.
   */
  private VenuesInfo getVenues(Parameter parameter)
      throws Values.CacheException
  {
    return backedStreamParser.backed.getMemoryValue(true, parameter);
  }

  /**
   * Always fetches at least page 1. With pagesCount 2 and a reported total of 5 pages, page 1 is
   * fetched, 1 < 2 and 1 <= 5 so page 2 is fetched, then 2 < 2 ends the loop.
   */
  public VenuesInfo getVenues(Parameter parameter, int pagesCount)
      throws Values.CacheException
  {
    final VenuesInfo returnVenuesInfo = new VenuesInfo();
    int currentPage = 0;
    do
    {
      currentPage++;
      // Each page needs its own key, so a copy is made for each page.
      final Parameter newParameter = new Parameter(parameter);
      newParameter.page = currentPage;
      returnVenuesInfo.concatenate(getVenues(newParameter));
    } while (currentPage < pagesCount && currentPage <= returnVenuesInfo.pagesCount);
    return returnVenuesInfo;
  }

}
