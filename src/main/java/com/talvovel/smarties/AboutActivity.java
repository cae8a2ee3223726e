package com.talvovel.smarties;

import android.content.pm.PackageManager;
import android.widget.TextView;

import com.talvovel.droid4me.app.SmartActivity;
import com.talvovel.droid4me.framework.LifeCycle;

/**
 * Displays the name, the version and the description of the application.
 */
public final class AboutActivity
    extends SmartActivity
{

  /**
   * The version name of the application, as its package states it.
   */
  private String versionName;

  /**
   * Shows the name of the application.
   */
  private TextView title;

  /**
   * Shows the version name of the application.
   */
  private TextView textInformations;

  /**
   * Shows the description of the application.
   */
  private TextView description;

  @Override
  public void onRetrieveDisplayObjects()
  {
    setContentView(R.layout.about);
    title = (TextView) findViewById(R.id.title);
    textInformations = (TextView) findViewById(R.id.textInformations);
    description = (TextView) findViewById(R.id.description);
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    try
    {
      versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    }
    catch (PackageManager.NameNotFoundException exception)
    {
      throw new LifeCycle.BusinessObjectUnavailableException("Cannot determine the application version", exception);
    }
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    title.setText(R.string.applicationName);
    textInformations.setText(versionName);
    description.setText(R.string.applicationDescription);
  }

  @Override
  public void onSynchronizeDisplayObjects()
  {
  }

}
