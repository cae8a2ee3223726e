// Stand-in for the web services the app calls (ZDNet.fr, National Geographic, the picture stories feed
// and its story pages, the World Bank, Last.fm, the flags, the Google chart, the vendor's release notes
// and image resizing): a small HTTP server on the JDK's com.sun.net.httpserver, reached as the HTTP
// proxy, which serves the data files of the host and path asked and computes what the query asks.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Answers the requests the app sends through its HTTP proxy. The request line holds the absolute URL,
 * so the host, the path and the query decide the answer.
 * <p>
 * The data folder holds one folder per host, then the path: the request {@code http://host/a/b} is
 * answered with the file {@code host/a/b}, {@code host/a/b.xml} or {@code host/a/b.html}, the first
 * found (a trailing slash is dropped). On top of the files:
 * <ul>
 * <li>{@code open.worldbank.org}: the list read from the file is filtered by {@code regions} (the
 * {@code wb:region} id of each country), by {@code date=from:to} (the {@code wb:date} of each entry,
 * newest first), then paged by {@code page} and {@code per_page};</li>
 * <li>{@code ws.audioscrobbler.com/2.0}: the file named after {@code method} holds the events; those
 * within {@code distance} km of {@code lat}/{@code long} are kept and paged by {@code page}; an unknown
 * method gets Last.fm's error answer;</li>
 * <li>{@code chart.apis.google.com/chart}: a plain PNG of the size {@code chs} asks;</li>
 * <li>{@code api.vendor.example/smarties/resize}: the image of {@code url}, read from the data, scaled
 * to fit {@code width} x {@code height}.</li>
 * </ul>
 * Anything else is answered 404.
 */
public final class WebStandIn
    implements HttpHandler
{

  /**
   * The number of events in a Last.fm page.
   */
  private static final int EVENTS_PER_PAGE = 5;

  /**
   * The mean radius of the earth, for the haversine distance.
   */
  private static final double EARTH_RADIUS_IN_KILOMETERS = 6371d;

  /**
   * The folder holding one folder per host.
   */
  private final File dataDirectory;

  private WebStandIn(File dataDirectory)
  {
    this.dataDirectory = dataDirectory;
  }

  /**
   * Starts the server on the loopback interface and a free port.
   * 
   * @param dataDirectory
   *          the folder holding one folder per host
   * @return the running server, whose {@code getAddress().getPort()} is the port to give as
   *         {@code http.proxyPort}
   */
  public static HttpServer start(File dataDirectory)
      throws IOException
  {
    final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", new WebStandIn(dataDirectory));
    server.start();
    return server;
  }

  public void handle(HttpExchange exchange)
      throws IOException
  {
    try
    {
      final URI uri = exchange.getRequestURI();
      final String host = uri.getHost();
      final String path = uri.getPath().replaceFirst("/+$", "");
      final Map<String, String> parameters = WebStandIn.parseQuery(uri.getRawQuery());
      if (host.equals("chart.apis.google.com") == true && path.equals("/chart") == true && parameters.containsKey("chs") == true)
      {
        final String[] size = parameters.get("chs").split("x");
        final BufferedImage image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB);
        WebStandIn.sendImage(exchange, image, "png");
      }
      else if (host.equals("api.vendor.example") == true && path.equals("/smarties/resize") == true)
      {
        resize(exchange, parameters);
      }
      else if (host.equals("ws.audioscrobbler.com") == true && path.equals("/2.0") == true)
      {
        answerEvents(exchange, find(host, path + "/" + parameters.get("method")), parameters);
      }
      else
      {
        final File file = find(host, path);
        if (file == null)
        {
          WebStandIn.send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
        else if (host.equals("open.worldbank.org") == true)
        {
          answerWorldBank(exchange, file, parameters);
        }
        else
        {
          WebStandIn.send(exchange, 200, WebStandIn.contentType(file.getName()), Files.readAllBytes(file.toPath()));
        }
      }
    }
    finally
    {
      exchange.close();
    }
  }

  /**
   * @return the data file of this host and path, or null when the data hold none
   */
  private File find(String host, String path)
  {
    final File file = new File(new File(dataDirectory, host), path);
    for (String suffix : new String[] { "", ".xml", ".html" })
    {
      final File candidate = new File(file.getPath() + suffix);
      if (candidate.isFile() == true)
      {
        return candidate;
      }
    }
    return null;
  }

  /**
   * Filters the World Bank list by region and by date range, then pages it.
   */
  private void answerWorldBank(HttpExchange exchange, File file, Map<String, String> parameters)
      throws IOException
  {
    final Document document = WebStandIn.parse(file);
    final Element root = document.getDocumentElement();
    final List<Element> items = WebStandIn.takeChildren(root);
    final String region = parameters.get("regions");
    final String date = parameters.get("date");
    for (final Iterator<Element> iterator = items.iterator(); iterator.hasNext();)
    {
      final Element item = iterator.next();
      final boolean outOfRegion = region != null && region.equals(WebStandIn.child(item, "wb:region").getAttribute("id")) == false;
      final boolean outOfRange = date != null
          && (WebStandIn.year(item) < Integer.parseInt(date.split(":")[0]) || WebStandIn.year(item) > Integer.parseInt(date.split(":")[1]));
      if (outOfRegion == true || outOfRange == true)
      {
        iterator.remove();
      }
    }
    if (date != null)
    {
      Collections.sort(items, new Comparator<Element>()
      {
        public int compare(Element left, Element right)
        {
          return WebStandIn.year(right) - WebStandIn.year(left);
        }
      });
    }
    final int page = parameters.containsKey("page") == true ? Integer.parseInt(parameters.get("page")) : 1;
    final int perPage = Integer.parseInt(parameters.get("per_page"));
    root.setAttribute("page", Integer.toString(page));
    root.setAttribute("pages", Integer.toString(Math.max(1, WebStandIn.appendPage(root, items, page, perPage))));
    root.setAttribute("per_page", Integer.toString(perPage));
    root.setAttribute("total", Integer.toString(items.size()));
    WebStandIn.sendXml(exchange, document);
  }

  /**
   * Answers Last.fm's {@code geo.getevents}: the events within the distance asked, a page of them.
   */
  private void answerEvents(HttpExchange exchange, File file, Map<String, String> parameters)
      throws IOException
  {
    if (file == null)
    {
      WebStandIn.send(exchange, 200, "text/xml; charset=UTF-8",
          ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<lfm status=\"failed\">\n  <error code=\"3\">Invalid Method - No method with that name in this package</error>\n</lfm>\n").getBytes(StandardCharsets.UTF_8));
      return;
    }
    final Document document = WebStandIn.parse(file);
    final Element events = (Element) document.getElementsByTagName("events").item(0);
    final List<Element> items = WebStandIn.takeChildren(events);
    final double latitude = Double.parseDouble(parameters.get("lat"));
    final double longitude = Double.parseDouble(parameters.get("long"));
    final double distance = Double.parseDouble(parameters.get("distance"));
    for (final Iterator<Element> iterator = items.iterator(); iterator.hasNext();)
    {
      final Element point = (Element) iterator.next().getElementsByTagName("point").item(0);
      final double pointLatitude = Double.parseDouble(WebStandIn.child(point, "lat").getTextContent());
      final double pointLongitude = Double.parseDouble(WebStandIn.child(point, "long").getTextContent());
      // The haversine formula
      final double sinLatitude = Math.sin(Math.toRadians(pointLatitude - latitude) / 2);
      final double sinLongitude = Math.sin(Math.toRadians(pointLongitude - longitude) / 2);
      final double squaredHalfChord = sinLatitude * sinLatitude + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(pointLatitude)) * sinLongitude * sinLongitude;
      if (2 * WebStandIn.EARTH_RADIUS_IN_KILOMETERS * Math.asin(Math.sqrt(squaredHalfChord)) > distance)
      {
        iterator.remove();
      }
    }
    final int page = Integer.parseInt(parameters.get("page"));
    events.setAttribute("page", Integer.toString(page));
    events.setAttribute("perPage", Integer.toString(WebStandIn.EVENTS_PER_PAGE));
    events.setAttribute("totalpages", Integer.toString(WebStandIn.appendPage(events, items, page, WebStandIn.EVENTS_PER_PAGE)));
    events.setAttribute("total", Integer.toString(items.size()));
    WebStandIn.sendXml(exchange, document);
  }

  /**
   * Answers the image named by the {@code url} parameter, read from the data by its host and path,
   * scaled with its ratio kept to fit {@code width} x {@code height}; a size that is not positive
   * leaves its side free.
   */
  private void resize(HttpExchange exchange, Map<String, String> parameters)
      throws IOException
  {
    final URI imageUri = URI.create(parameters.get("url"));
    final File file = find(imageUri.getHost(), imageUri.getPath());
    if (file == null)
    {
      WebStandIn.send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
      return;
    }
    final BufferedImage source = ImageIO.read(file);
    final int width = Integer.parseInt(parameters.get("width"));
    final int height = Integer.parseInt(parameters.get("height"));
    final double widthScale = width > 0 ? width / (double) source.getWidth() : Double.MAX_VALUE;
    final double heightScale = height > 0 ? height / (double) source.getHeight() : Double.MAX_VALUE;
    final double scale = Math.min(widthScale, heightScale) == Double.MAX_VALUE ? 1d : Math.min(widthScale, heightScale);
    final BufferedImage target = new BufferedImage(Math.max(1, (int) Math.round(source.getWidth() * scale)),
        Math.max(1, (int) Math.round(source.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
    final Graphics2D graphics = target.createGraphics();
    graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    graphics.drawImage(source, 0, 0, target.getWidth(), target.getHeight(), null);
    graphics.dispose();
    WebStandIn.sendImage(exchange, target, file.getName().endsWith(".png") == true ? "png" : "jpeg");
  }

  /**
   * Removes the element children of a parent, with the text between them.
   * 
   * @return the element children, in order
   */
  private static List<Element> takeChildren(Element parent)
  {
    final List<Element> children = new ArrayList<Element>();
    while (parent.getFirstChild() != null)
    {
      if (parent.getFirstChild() instanceof Element)
      {
        children.add((Element) parent.getFirstChild());
      }
      parent.removeChild(parent.getFirstChild());
    }
    return children;
  }

  /**
   * Puts back under the parent the items of one page.
   * 
   * @return the number of pages
   */
  private static int appendPage(Element parent, List<Element> items, int page, int perPage)
  {
    for (int index = (page - 1) * perPage; index >= 0 && index < items.size() && index < page * perPage; index++)
    {
      parent.appendChild(parent.getOwnerDocument().createTextNode("\n  "));
      parent.appendChild(items.get(index));
    }
    parent.appendChild(parent.getOwnerDocument().createTextNode("\n"));
    return (items.size() + perPage - 1) / perPage;
  }

  /**
   * @return the first child element of that name, or an element without attribute when there is none
   */
  private static Element child(Element parent, String name)
  {
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
    {
      if (node instanceof Element && node.getNodeName().equals(name) == true)
      {
        return (Element) node;
      }
    }
    return parent.getOwnerDocument().createElement(name);
  }

  /**
   * @return the year of a World Bank data entry
   */
  private static int year(Element item)
  {
    return Integer.parseInt(WebStandIn.child(item, "wb:date").getTextContent().trim());
  }

  private static Document parse(File file)
      throws IOException
  {
    try
    {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }
    catch (ParserConfigurationException exception)
    {
      throw new IOException(exception);
    }
    catch (SAXException exception)
    {
      throw new IOException(exception);
    }
  }

  private static Map<String, String> parseQuery(String rawQuery)
      throws IOException
  {
    final Map<String, String> parameters = new HashMap<String, String>();
    if (rawQuery != null)
    {
      for (String pair : rawQuery.split("&"))
      {
        final int equals = pair.indexOf('=');
        if (equals > 0)
        {
          parameters.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
      }
    }
    return parameters;
  }

  private static String contentType(String fileName)
  {
    if (fileName.endsWith(".xml") == true)
    {
      return "text/xml; charset=UTF-8";
    }
    else if (fileName.endsWith(".png") == true)
    {
      return "image/png";
    }
    else if (fileName.endsWith(".jpg") == true)
    {
      return "image/jpeg";
    }
    return "text/html; charset=UTF-8";
  }

  private static void sendXml(HttpExchange exchange, Document document)
      throws IOException
  {
    final ByteArrayOutputStream body = new ByteArrayOutputStream();
    try
    {
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(body));
    }
    catch (TransformerException exception)
    {
      throw new IOException(exception);
    }
    WebStandIn.send(exchange, 200, "text/xml; charset=UTF-8", body.toByteArray());
  }

  private static void sendImage(HttpExchange exchange, BufferedImage image, String format)
      throws IOException
  {
    final ByteArrayOutputStream body = new ByteArrayOutputStream();
    ImageIO.write(image, format, body);
    WebStandIn.send(exchange, 200, "image/" + format, body.toByteArray());
  }

  private static void send(HttpExchange exchange, int status, String contentType, byte[] body)
      throws IOException
  {
    exchange.getResponseHeaders().set("Content-Type", contentType);
    exchange.sendResponseHeaders(status, body.length);
    exchange.getResponseBody().write(body);
  }

}
