/*
 * Fetches country, indicator, statistic and topic data from the World Bank API and caches it
 * through four backed fields that share persistence instance 0. Each backed field pairs
 * computeUri, which builds the request URL with a per_page of PER_PAGE_ITEMS_MAX and an API key,
 * with parse, which turns the response into business objects. Countries and statistics are read by
 * walking a DOM tree, while indicators and topics are read with a SAX handler that tracks element
 * depth. The public getters hand their argument to backed.getMemoryValue with true as the cache
 * flag, and the single instance comes from getInstance.
 */
package com.talvovel.smarties.service;

import com.talvovel.droid4me.cache.Persistence;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.util.StatefulDefaultHandler;
import com.talvovel.droid4me.ws.WSUriStreamParser;
import com.talvovel.droid4me.ws.WebServiceCaller;
import com.talvovel.droid4me.wscache.BackedWSUriStreamParser;
import com.talvovel.smarties.bo.WorldBankCountry;
import com.talvovel.smarties.bo.WorldBankIndicator;
import com.talvovel.smarties.bo.WorldBankInfoData;
import com.talvovel.smarties.bo.WorldBankTopic;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.FactoryConfigurationError;

import org.w3c.dom.Element;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * The {@link WebServiceCaller} implementation to retrieve information from the World Bank API.
 */
public class WorldBankWs extends WebServiceCaller
{

  public static final int PER_PAGE_ITEMS = 5;

  /**
   * The page size sent as per_page on every request built in this class, so one call returns at
   * most 100 entries.
   */
  public static final int PER_PAGE_ITEMS_MAX = 100;
  
  private static volatile WorldBankWs instance;
  
  /**
   * Double-checked locking: the first null test avoids taking the lock once the instance exists,
   * and the second test inside the lock stops two threads that both saw null from each creating
   * one; the volatile field lets other threads see the fully built instance.
   */
  public static WorldBankWs getInstance()
  {
    if (instance == null)
    {
      synchronized (WorldBankWs.class)
      {
        if (instance == null)
        {
          instance = new WorldBankWs();
        }
      }
    }

    return instance;
  }

  /**
   * Private, so getInstance is the only way to obtain an instance.
   */
  private WorldBankWs()
  {
  }

  @Override
  protected String getUrlEncoding()
  {
    return "UTF-8";
  }

  /**
   * Describes one statistics query and is the key passed to backedQueryIndicator; its fields are
   * public and mutable, and hashCode reads all four of them, so changing a field after the object
   * has been used as a key changes its hash.
   */
  public static class WorldBankIndicatorParameters
  {

    /**
     * The first year asked for, 1980 unless set.
     */
    public int minYear = 1980;

    /**
     * The last year asked for, 2008 unless set.
     */
    public int maxYear = 2008;

    public String country;

    public String code;

    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      // A null field contributes 0; for example, with code and country null and the default years,
      // the steps give 31, 961, 31*961+2008 = 31799, then 31*31799+1980 = 987749.
      result = prime * result + ((code == null) ? 0 : code.hashCode());
      result = prime * result + ((country == null) ? 0 : country.hashCode());
      result = prime * result + maxYear;
      result = prime * result + minYear;
      return result;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
      {
        return true;
      }
      if (obj == null)
      {
        return false;
      }
      // Comparing classes rather than using instanceof means an instance of a subclass is never
      // equal to an instance of this class, which keeps equals symmetric.
      if (getClass() != obj.getClass())
      {
        return false;
      }
      WorldBankIndicatorParameters other = (WorldBankIndicatorParameters) obj;
      // Two null codes count as equal, and a null code never equals a non-null one; country is
      // compared the same way below.
      if (code == null)
      {
        if (other.code != null)
        {
          return false;
        }
      }
      else if (!code.equals(other.code))
      {
        return false;
      }
      if (country == null)
      {
        if (other.country != null)
        {
          return false;
        }
      }
      else if (!country.equals(other.country))
      {
        return false;
      }
      if (maxYear != other.maxYear)
      {
        return false;
      }
      if (minYear != other.minYear)
      {
        return false;
      }
      return true;
    }
  }

  /**
   * Used to access the list of countries coming from the WB API according to the region parameter.
   */
  public final BackedWSUriStreamParser.BackedUriStreamedMap<List<WorldBankCountry>, String, SAXException, Persistence.PersistenceException> backedListCountry = new BackedWSUriStreamParser.BackedUriStreamedMap<List<WorldBankCountry>, String, SAXException, Persistence.PersistenceException>(Persistence.getInstance(0),
      this)
  {

    public WSUriStreamParser.UrlWithCallTypeAndBody computeUri(String parameter)
    {
      final Map<String, String> uriParameters = new HashMap<String, String>();
      uriParameters.put("per_page", Integer.toString(PER_PAGE_ITEMS_MAX));
      uriParameters.put("api_key", "YOUR_WORLD_BANK_API_KEY");
      // The region code is taken as given; getCountries always passes "ECA".
      uriParameters.put("regions", parameter);
      return (new WSUriStreamParser.UrlWithCallTypeAndBody(computeUri("http://open.worldbank.org", "countries", uriParameters)));
    }

    public List<WorldBankCountry> parse(String parameter, InputStream inputStream) throws SAXException
    {
      final Element dom;
      try
      {
        // The whole response is parsed into a DOM tree first; an IOException is wrapped in a
        // SAXException to fit the exception type declared for this parser.
        dom = WebServiceCaller.getDom(inputStream);
      }
      catch (IOException exception)
      {
        throw new SAXException(exception);
      }

      final List<WorldBankCountry> result = new ArrayList<WorldBankCountry>();

      // Each Element child of the root is read as one country; other nodes such as whitespace text
      // fail the instanceof test, so the country created for them is dropped.
      for (int index1 = 0; index1 < dom.getChildNodes().getLength(); index1++)
      {
        final WorldBankCountry country = new WorldBankCountry();
        if (dom.getChildNodes().item(index1) instanceof Element)
        {
          final Element child1 = (Element) dom.getChildNodes().item(index1);
          // Under the DOM standard, getAttribute returns an empty string, not null, when the id
          // attribute is absent.
          country.id = child1.getAttribute("id");

          for (int index2 = 0; index2 < child1.getChildNodes().getLength(); index2++)
          {
            if (child1.getChildNodes().item(index2) instanceof Element)
            {
              final Element child2 = (Element) child1.getChildNodes().item(index2);
              // Names are matched with their literal "wb:" prefix, so a response that used another
              // prefix for the same namespace would match none of these branches.
              if (child2.getNodeName().equals("wb:iso2Code") == true)
              {
                // An empty element has no first child, so the field keeps its default; when a
                // first child exists it is cast to Text, which assumes the element starts with
                // text.
                if (child2.getChildNodes().item(0) != null)
                {
                  country.iso2Code = ((Text) child2.getChildNodes().item(0)).getData();
                  // The flag URL is built from the lowercased two-letter code, e.g. "FR" gives
                  // ".../48/fr.png".
                  country.urlFlag = "http://api.example/flags/flags_iso/48/" + country.iso2Code.toLowerCase() + ".png";
                }
              }
              else if (child2.getNodeName().equals("wb:name") == true)
              {
                if (child2.getChildNodes().item(0) != null)
                {
                  country.name = ((Text) child2.getChildNodes().item(0)).getData();
                }
              }
              else if (child2.getNodeName().equals("wb:capitalCity") == true)
              {
                if (child2.getChildNodes().item(0) != null)
                {
                  country.capital = ((Text) child2.getChildNodes().item(0)).getData();
                }
              }
              else if (child2.getNodeName().equals("wb:longitude") == true)
              {
                if (child2.getChildNodes().item(0) != null)
                {
                  // Double.parseDouble throws NumberFormatException on text that is not a number,
                  // and that exception is not caught in this method.
                  country.longitude = Double.parseDouble(((Text) child2.getChildNodes().item(0)).getData());
                }
              }
              else if (child2.getNodeName().equals("wb:latitude") == true)
              {
                if (child2.getChildNodes().item(0) != null)
                {
                  country.latitude = Double.parseDouble(((Text) child2.getChildNodes().item(0)).getData());
                }
              }
            }
          }
          result.add(country);
        }
      }
      return (result);
    }
  };

  /**
   * Used to access the list of WB indicator from the WB API.
   */
  public final BackedWSUriStreamParser.BackedUriStreamedMap<List<WorldBankIndicator>, Integer, SAXException, Persistence.PersistenceException> backedListIndicator = new BackedWSUriStreamParser.BackedUriStreamedMap<List<WorldBankIndicator>, Integer, SAXException, Persistence.PersistenceException>(Persistence.getInstance(0),
      this)
  {

    public WSUriStreamParser.UrlWithCallTypeAndBody computeUri(Integer parameter)
    {
      final Map<String, String> uriParameters = new HashMap<String, String>();
      uriParameters.put("per_page", Integer.toString(PER_PAGE_ITEMS_MAX));
      uriParameters.put("api_key", "YOUR_WORLD_BANK_API_KEY");
      // Integer.toString unboxes the page, so a null parameter would throw a NullPointerException
      // here.
      uriParameters.put("page", Integer.toString(parameter));
      return (new WSUriStreamParser.UrlWithCallTypeAndBody(computeUri("http://open.worldbank.org", "indicators", uriParameters)));
    }

    public List<WorldBankIndicator> parse(Integer parameters, InputStream inputStream) throws SAXException
    {
      final List<WorldBankIndicator> indicators = new ArrayList<WorldBankIndicator>();
      final DefaultHandler2 saxHandler = new StatefulDefaultHandler()
      {

        private final StringHolder idHolder = new StringHolder();

        private final StringHolder name = new StringHolder();

        private final StringHolder source = new StringHolder();

        private String id;
        
        private WorldBankIndicator indicator;
        
        private final StringHolder topic = new StringHolder();
        
        private String topicId;
        
        private final ArrayList<WorldBankTopic> listTopic = new ArrayList<WorldBankTopic>();
        
        @Override
        protected void onStartElement(String localName, Attributes attributes)
        {
          // Attributes are only available in the start event, so the indicator id is read here
          // when an indicator opens at depth 1 under indicators; name and source are then captured
          // at depth 2 and topic text at depth 3.
          if (catchCharacters("indicator", "indicators", 1, idHolder) == true)
          {
            id = attributes.getValue("id");
          }
          else if (catchCharacters("name", "indicator", 2, name) == false)
          {
            if (catchCharacters("source", "indicator", 2, source) == false)
            {
              if(catchCharacters("topic", "topics", 3, topic) == true)
              {
                // The topic id is kept until the matching topic end event, where it is paired with
                // the captured text.
                topicId = attributes.getValue("id");
              }
            }
          }
        }

        @Override
        protected void onEndElement(String localName)
        {
          // Topics close before the indicator that contains them, so at this point listTopic holds
          // the topics read for this indicator.
          if (meetCriteria(localName, "indicator", 1))
          {
            indicator = new WorldBankIndicator(id, name.get(), source.get(), listTopic);
            indicators.add(indicator);
            // The id is reset so that a following indicator without an id attribute does not
            // inherit this one.
            id = null;
            listTopic.clear();
            idHolder.get();
          }
          else if(meetCriteria(localName, "topic", 3))
          {
            // Integer.parseInt throws NumberFormatException if the topic had no id attribute (a
            // null topicId) or a non-numeric one, and nothing in this handler catches it.
            listTopic.add(new WorldBankTopic(Integer.parseInt(topicId), topic.get()));
          }
        }
      };
      try
      {
        // parseSax feeds the stream to the handler, which fills indicators as a side effect;
        // FactoryConfigurationError is an Error, not an exception, so it is caught by name and
        // turned into a SAXException.
        WorldBankWs.this.parseSax(saxHandler, inputStream);
        return (indicators);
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
   * Used to access the list of country stats coming from the WB API according to parameters.
   */
  public final BackedWSUriStreamParser.BackedUriStreamedMap<List<WorldBankInfoData>, WorldBankIndicatorParameters, SAXException, Persistence.PersistenceException> backedQueryIndicator = new BackedWSUriStreamParser.BackedUriStreamedMap<List<WorldBankInfoData>, WorldBankIndicatorParameters, SAXException, Persistence.PersistenceException>(Persistence.getInstance(0),
      this)
  {

    public WSUriStreamParser.UrlWithCallTypeAndBody computeUri(WorldBankIndicatorParameters parameter)
    {
      final Map<String, String> uriParameters = new HashMap<String, String>();
      uriParameters.put("per_page", Integer.toString(PER_PAGE_ITEMS_MAX));
      uriParameters.put("api_key", "YOUR_WORLD_BANK_API_KEY");
      // The date range runs from minYear to maxYear, as "1980:2008".
      uriParameters.put("date", parameter.minYear + ":" + parameter.maxYear);
      // The country and indicator code are concatenated into the path unencoded; a null field
      // becomes the text "null" in the URL.
      return (new WSUriStreamParser.UrlWithCallTypeAndBody(computeUri("http://open.worldbank.org", "countries/" + parameter.country + "/indicators/" + parameter.code, uriParameters)));
    }

    public List<WorldBankInfoData> parse(WorldBankIndicatorParameters parameter, InputStream inputStream) throws SAXException
    {
      final Element dom;
      try
      {
        dom = WebServiceCaller.getDom(inputStream);
      }
      catch (IOException exception)
      {
        throw new SAXException(exception);
      }

      final List<WorldBankInfoData> result = new ArrayList<WorldBankInfoData>();

      for (int index1 = 0; index1 < dom.getChildNodes().getLength(); index1++)
      {
        if (dom.getChildNodes().item(index1) instanceof Element)
        {
          final Element child1 = (Element) dom.getChildNodes().item(index1);

          // Both values start as null for each entry, so an entry lacking wb:value or wb:date
          // still yields a WorldBankInfoData with that field null.
          String year = null, value = null;
          for (int index2 = 0; index2 < child1.getChildNodes().getLength(); index2++)
          {
            if (child1.getChildNodes().item(index2) instanceof Element)
            {
              final Element child2 = (Element) child1.getChildNodes().item(index2);
              if (child2.getNodeName().equals("wb:value") == true)
              {
                if (child2.getChildNodes().item(0) != null)
                {
                  value = ((Text) child2.getChildNodes().item(0)).getData();
                }
              }
              else if (child2.getNodeName().equals("wb:date") == true)
              {
                if (child2.getChildNodes().item(0) != null)
                {
                  year = ((Text) child2.getChildNodes().item(0)).getData();
                }
              }
            }
          }
          // One result is added per Element child of the root, whether or not either value was
          // found.
          result.add(new WorldBankInfoData(year, value));
        }
      }
      return (result);
    }
  };

  /**
   * Used to access the list of topics coming from the WB API.
   */
  public final BackedWSUriStreamParser.BackedUriStreamedValue<List<WorldBankTopic>, Void, SAXException, Persistence.PersistenceException> backedListTopics = new BackedWSUriStreamParser.BackedUriStreamedValue<List<WorldBankTopic>, Void, SAXException, Persistence.PersistenceException>(Persistence.getInstance(0),
      this)
  {

    public WSUriStreamParser.UrlWithCallTypeAndBody computeUri(Void parameters)
    {
      final Map<String, String> uriParameters = new HashMap<String, String>();
      uriParameters.put("per_page", Integer.toString(PER_PAGE_ITEMS_MAX));
      uriParameters.put("api_key", "YOUR_WORLD_BANK_API_KEY");
      // No page parameter is sent, so this request asks for a single page of up to
      // PER_PAGE_ITEMS_MAX topics.
      return (new WSUriStreamParser.UrlWithCallTypeAndBody(computeUri("http://open.worldbank.org", "topics", uriParameters)));
    }

    public List<WorldBankTopic> parse(Void parameters, InputStream inputStream) throws SAXException
    {
      final List<WorldBankTopic> result = new ArrayList<WorldBankTopic>();
      final DefaultHandler2 saxHandler = new StatefulDefaultHandler()
      {

        private final StringHolder name = new StringHolder();

        private String id;
        
        private WorldBankTopic topic;

        @Override
        protected void onStartElement(String localName, Attributes attributes)
        {
          // A topic opening at depth 1 under topics starts capturing its text into name and
          // supplies the id from its attributes.
          if (catchCharacters("topic", "topics", 1, name) == true)
          {
            id = attributes.getValue("id");
          }
        }

        @Override
        protected void onEndElement(String localName)
        {
          if (meetCriteria(localName, "topic", 1))
          {
            // The id read at the start event is parsed here; a missing or non-numeric id throws
            // NumberFormatException.
            topic = new WorldBankTopic(Integer.parseInt(id), name.get());
            result.add(topic);
            id = null;
          }
        }
      };
      try
      {
        WorldBankWs.this.parseSax(saxHandler, inputStream);
        return (result);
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
   * The result is looked up in the cache first.
   * 
   * @throws Values.CacheException
   *           if an error occurred when accessing to the WB API
   */
  public List<WorldBankInfoData> getStats(WorldBankIndicatorParameters parameters) throws Values.CacheException
  {
    return (backedQueryIndicator.backed.getMemoryValue(true, parameters));
  }
  
  /**
   * @throws Values.CacheException
   *           if an error occurred when accessing to the WB API
   */
  public List<WorldBankCountry> getCountries() throws Values.CacheException
  {
    // The region is fixed to "ECA", so this method only ever fetches, and caches, the countries of
    // that one region.
    return (backedListCountry.backed.getMemoryValue(true, "ECA"));
  }

  /**
   * @throws Values.CacheException
   *           if an error occurred when accessing to the WB API
   */
  public List<WorldBankIndicator> getIndicator(int page) throws Values.CacheException
  {
    // The page number is boxed to form the key, so each page is fetched and cached on its own.
    return (backedListIndicator.backed.getMemoryValue(true, Integer.valueOf(page)));
  }
  
  /**
   * @throws Values.CacheException
   *           if an error occurred when accessing to the WB API
   */
  public List<WorldBankTopic> getTopics() throws Values.CacheException
  {
    // The topic list takes no parameter, so null stands in for the Void key.
    return (backedListTopics.backed.getMemoryValue(true, null));
  }
  
}
