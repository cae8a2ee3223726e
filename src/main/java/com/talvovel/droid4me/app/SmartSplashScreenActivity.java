package com.talvovel.droid4me.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.talvovel.droid4me.framework.LifeCycle;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A splash screen: it checks the external storage, initializes the application while it is shown, then starts the
 * {@link #getNextActivity() next activity} and finishes.
 */
public abstract class SmartSplashScreenActivity
    extends SmartActivity
{

  /**
   * The splash screen classes which have been initialized in this process.
   */
  private static final Set<Class<?>> INITIALIZED = Collections.synchronizedSet(new HashSet<Class<?>>());

  /**
   * True when the external storage is required but not mounted.
   */
  private boolean externalStorageMissing;

  /**
   * @return whether the splash screen of that class has been {@link #markAsInitialized() initialized} in this process
   */
  public static boolean isInitialized(Class<? extends SmartSplashScreenActivity> splashScreenClass)
  {
    return INITIALIZED.contains(splashScreenClass);
  }

  protected abstract Class<? extends Activity> getNextActivity();

  /**
   * Builds the widgets of the splash screen, on the UI thread.
   */
  protected abstract void onRetrieveDisplayObjectsCustom();

  /**
   * Initializes the application, on a worker thread for the asynchronous policy; it should end with
   * {@link #markAsInitialized()}.
   */
  protected abstract void onRetrieveBusinessObjectsCustom()
      throws LifeCycle.BusinessObjectUnavailableException;

  /**
   * @return whether the external storage must be mounted
   */
  protected abstract boolean requiresExternalStorage();

  /**
   * Invoked instead of the initialization when the external storage is required but not mounted.
   */
  protected abstract void onNoExternalStorage();

  /**
   * Records that the splash screen of this class has been initialized; the next activity is started only then.
   */
  protected final void markAsInitialized()
  {
    INITIALIZED.add(getClass());
  }

  public final void onRetrieveDisplayObjects()
  {
    if (requiresExternalStorage() == true && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false)
    {
      externalStorageMissing = true;
      onNoExternalStorage();
    }
    else
    {
      onRetrieveDisplayObjectsCustom();
    }
  }

  public final void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    if (externalStorageMissing == false)
    {
      onRetrieveBusinessObjectsCustom();
    }
  }

  /**
   * Starts the next activity and finishes, once initialized and unless the external storage is missing.
   */
  public final void onFulfillDisplayObjects()
  {
    if (externalStorageMissing == false && SmartSplashScreenActivity.isInitialized(getClass()) == true)
    {
      startActivity(new Intent(this, getNextActivity()));
      finish();
    }
  }

  public final void onSynchronizeDisplayObjects()
  {
  }

}
