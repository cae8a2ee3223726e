package com.talvovel.droid4me.wscache;

import com.talvovel.droid4me.cache.Persistence;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;
import com.talvovel.droid4me.ws.WSUriStreamParser;
import com.talvovel.droid4me.ws.WebServiceCaller;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Web service parsers whose business objects are kept in memory, and whose raw responses are kept
 * in a {@link Persistence} under their URL.
 */
public final class BackedWSUriStreamParser
{

  /**
   * The logger of this class.
   */
  private static final Logger log = LoggerFactory.getInstance(BackedWSUriStreamParser.class);

  /**
   * The common part of the parsers: {@link #backed} gives the business objects, from the memory,
   * the persistence or the network.
   */
  public abstract static class BackedUriStreamedParser<BO, P, ParseExceptionType extends Exception, ProblemExceptionType extends Exception>
      implements WSUriStreamParser<BO, P, ParseExceptionType>
  {

    /**
     * Gives the business object of a parameter. With fromCache, the one in memory, else the one
     * parsed from the response kept in the persistence, else the one from the network; without
     * fromCache, the one from the network, which then replaces the others.
     */
    public final Values.MemoryCache<BO, P> backed = new Values.MemoryCache<BO, P>()
    {

      public BO getMemoryValue(boolean fromCache, P parameter)
          throws Values.CacheException
      {
        return retrieve(fromCache, parameter);
      }

    };

    /**
     * Keeps the raw responses under their URL.
     */
    private final Persistence persistence;

    /**
     * The web service, which tells the encoding of the URIs.
     */
    private final WebServiceCaller webServiceCaller;

    /**
     * True when each parameter has its own business object in memory, false when a single one is
     * kept whatever the parameter.
     */
    private final boolean byParameter;

    /**
     * The business objects in memory, by parameter, or under the null key when there is a single
     * one.
     */
    private final Map<P, BO> memory = new HashMap<P, BO>();

    /**
     * Neither {@link #computeUri(Object)} nor {@link #parse(Object, InputStream)} is called here,
     * since the subclass is not built yet.
     */
    private BackedUriStreamedParser(Persistence persistence, WebServiceCaller webServiceCaller, boolean byParameter)
    {
      this.persistence = persistence;
      this.webServiceCaller = webServiceCaller;
      this.byParameter = byParameter;
    }

    /**
     * Builds "prefix[/suffix][?key=value&...]", the values being URL-encoded in the encoding of the
     * web service.
     */
    protected String computeUri(String methodUriPrefix, String methodUriSuffix, Map<String, String> uriParameters)
    {
      return webServiceCaller.computeUri(methodUriPrefix, methodUriSuffix, uriParameters);
    }

    private BO retrieve(boolean fromCache, P parameter)
        throws Values.CacheException
    {
      final P key = byParameter == true ? parameter : null;
      if (fromCache == true)
      {
        synchronized (memory)
        {
          final BO value = memory.get(key);
          if (value != null)
          {
            return value;
          }
        }
      }
      try
      {
        final WSUriStreamParser.UrlWithCallTypeAndBody uri = computeUri(parameter);
        InputStream inputStream = fromCache == true ? persistence.getRawInputStream(uri.url) : null;
        if (inputStream == null)
        {
          if (log.isDebugEnabled())
          {
            log.debug("Getting the contents of the URI '" + uri.url + "' from the network");
          }
          final InputStream networkInputStream = WebServiceCaller.getInputStream(uri);
          try
          {
            inputStream = persistence.cacheInputStream(uri.url, networkInputStream);
          }
          finally
          {
            networkInputStream.close();
          }
        }
        final BO value;
        try
        {
          value = parse(parameter, inputStream);
        }
        finally
        {
          inputStream.close();
        }
        synchronized (memory)
        {
          memory.put(key, value);
        }
        return value;
      }
      catch (Exception exception)
      {
        throw new Values.CacheException(exception);
      }
    }

  }

  /**
   * A parser which keeps a single business object in memory, whatever the parameter.
   */
  public abstract static class BackedUriStreamedValue<BO, P, ParseExceptionType extends Exception, ProblemExceptionType extends Exception>
      extends BackedUriStreamedParser<BO, P, ParseExceptionType, ProblemExceptionType>
  {

    public BackedUriStreamedValue(Persistence persistence, WebServiceCaller webServiceCaller)
    {
      super(persistence, webServiceCaller, false);
    }

  }

  /**
   * A parser which keeps in memory a business object for each parameter, as told by its equals and
   * hashCode.
   */
  public abstract static class BackedUriStreamedMap<BO, P, ParseExceptionType extends Exception, ProblemExceptionType extends Exception>
      extends BackedUriStreamedParser<BO, P, ParseExceptionType, ProblemExceptionType>
  {

    public BackedUriStreamedMap(Persistence persistence, WebServiceCaller webServiceCaller)
    {
      super(persistence, webServiceCaller, true);
    }

  }

}
