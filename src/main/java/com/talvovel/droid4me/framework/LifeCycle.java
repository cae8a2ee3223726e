package com.talvovel.droid4me.framework;

/**
 * The steps every screen of the framework goes through: its widgets are built first, then its business objects are
 * retrieved, then the widgets are filled once, and synchronized with the business objects after each retrieval.
 */
public interface LifeCycle
{

  /**
   * Thrown when the business objects of a screen cannot be retrieved: the framework then stops the life cycle of the
   * screen and reports the problem.
   */
  public static class BusinessObjectUnavailableException
      extends Exception
  {

    /**
     * The serialization version of this exception.
     */
    private static final long serialVersionUID = -6764122467050013650L;

    public BusinessObjectUnavailableException(String message)
    {
      super(message);
    }

    public BusinessObjectUnavailableException(String message, Throwable throwable)
    {
      super(message, throwable);
    }

    public BusinessObjectUnavailableException(Throwable throwable)
    {
      super(throwable);
    }

  }

  /**
   * Marks the screens whose business objects are retrieved on a worker thread rather than on the UI thread.
   */
  public interface BusinessObjectsRetrievalAsynchronousPolicy
  {
  }

  /**
   * Implemented by the screens which use services: they are prepared when the screen is created and disposed when it
   * is destroyed, both on the UI thread.
   */
  public interface ForServices
  {

    void prepareServices()
        throws LifeCycle.ServiceException;

    void disposeServices()
        throws LifeCycle.ServiceException;

  }

  /**
   * Thrown when the services of a screen cannot be prepared or disposed.
   */
  public static class ServiceException
      extends Exception
  {

    /**
     * The serialization version of this exception.
     */
    private static final long serialVersionUID = 2469720311546233478L;

  }

  /**
   * Builds the widgets of the screen, on the UI thread, while the screen is being created.
   */
  void onRetrieveDisplayObjects();

  /**
   * Retrieves the business objects of the screen, on a worker thread when the screen has the
   * {@link LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy asynchronous policy}.
   */
  void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException;

  /**
   * Fills the widgets with the business objects, on the UI thread, once per screen.
   */
  void onFulfillDisplayObjects();

  /**
   * Brings the widgets in line with the business objects, on the UI thread, after each retrieval.
   */
  void onSynchronizeDisplayObjects();

}
