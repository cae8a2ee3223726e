package com.talvovel.droid4me.cache;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;

/**
 * Keeps raw streams on the device, keyed by their URI. The application sets the statics before the
 * first {@link #getInstance(int)}.
 */
public abstract class Persistence
{

  /**
   * The directory of each cache, indexed like the instances.
   */
  public static String[] CACHE_DIRECTORY_PATHS;

  /**
   * The number of instances.
   */
  public static int CACHES_COUNT;

  /**
   * The fully qualified name of the implementation, which has a public (String directoryPath, int
   * index) constructor.
   */
  public static String IMPLEMENTATION_FQN;

  /**
   * Created all at once, at the first call of {@link #getInstance(int)}.
   */
  private static Persistence[] instances;

  /**
   * Raised when the persistence cannot be set up or cannot read the stream it is given.
   */
  public static class PersistenceException
      extends RuntimeException
  {

    /**
     * The serialization version of this exception.
     */
    private static final long serialVersionUID = 5285930512315373720L;

    public PersistenceException(String message, Throwable cause)
    {
      super(message, cause);
    }

  }

  /**
   * @return the instance of the given index, among {@link #CACHES_COUNT} instances of
   *         {@link #IMPLEMENTATION_FQN}
   */
  public static synchronized Persistence getInstance(int index)
  {
    if (instances == null)
    {
      final Persistence[] newInstances = new Persistence[CACHES_COUNT];
      try
      {
        final Constructor<?> constructor = Class.forName(IMPLEMENTATION_FQN).getConstructor(String.class, int.class);
        for (int position = 0; position < CACHES_COUNT; position++)
        {
          newInstances[position] = (Persistence) constructor.newInstance(CACHE_DIRECTORY_PATHS[position], position);
        }
      }
      catch (Exception exception)
      {
        throw new Persistence.PersistenceException("Cannot create the persistence instances of '" + IMPLEMENTATION_FQN + "'", exception);
      }
      instances = newInstances;
    }
    return instances[index];
  }

  /**
   * @return the bytes kept for the URI, or null when none is
   */
  public abstract InputStream getRawInputStream(String uri)
      throws IOException;

  /**
   * Reads and keeps the stream under the URI.
   * 
   * @return a new stream over the same bytes, also when they could not be kept
   */
  public abstract InputStream cacheInputStream(String uri, InputStream inputStream);

}
