package com.talvovel.droid4me.cache;

/**
 * The business objects kept in memory in front of their source.
 */
public final class Values
{

  /**
   * Raised when a business object can be had neither from the memory, nor from the persistence,
   * nor from the network.
   */
  public static class CacheException
      extends Exception
  {

    /**
     * The serialization version of this exception.
     */
    private static final long serialVersionUID = -2738616187040435932L;

    public CacheException(Throwable cause)
    {
      super(cause);
    }

  }

  /**
   * Gives the business object of a parameter, from the memory when allowed, otherwise from its
   * source.
   */
  public interface MemoryCache<BO, P>
  {

    /**
     * @param fromCache
     *          true if the business object kept in memory, or else in the persistence, may be used;
     *          false to get it again from its source
     */
    BO getMemoryValue(boolean fromCache, P parameter)
        throws Values.CacheException;

  }

}
