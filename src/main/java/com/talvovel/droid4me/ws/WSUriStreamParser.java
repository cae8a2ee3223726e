package com.talvovel.droid4me.ws;

import java.io.InputStream;

/**
 * Tells which URI gives a business object for a parameter, and how the response of that URI is
 * turned into the business object.
 * 
 * @param <BO>
 *          the business object
 * @param <P>
 *          the parameter which identifies the business object
 * @param <E>
 *          the exception raised when the response cannot be parsed
 */
public interface WSUriStreamParser<BO, P, E extends Exception>
{

  /**
   * The URL of a web service request, with its HTTP method.
   */
  final class UrlWithCallTypeAndBody
  {

    /**
     * The URL requested, which also keys the response kept in the persistence.
     */
    public final String url;

    /**
     * The HTTP method of the request.
     */
    public final WebServiceCaller.CallType callType;

    /**
     * A GET request without any body.
     */
    public UrlWithCallTypeAndBody(String url)
    {
      this(url, WebServiceCaller.CallType.Get, null);
    }

    /**
     * @param body
     *          not kept: the requests send no body
     */
    public UrlWithCallTypeAndBody(String url, WebServiceCaller.CallType callType, String body)
    {
      this.url = url;
      this.callType = callType;
    }

  }

  UrlWithCallTypeAndBody computeUri(P parameter);

  BO parse(P parameter, InputStream inputStream)
      throws E;

}
