/*
 * Shows the settings screen from its XML resource. When the screen is destroyed, it starts or
 * stops the shared broker activity logger if the logActivityOnBroker preference changed while it
 * was open.
 */
package com.talvovel.smarties;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public final class SettingsActivity
    extends PreferenceActivity
{

  private SharedPreferences preferences;

  private boolean logActivityOnBroker;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    preferences = PreferenceManager.getDefaultSharedPreferences(this);
    // Value before editing, read with the same key and default as in onDestroy so the two compare.
    // False then true starts the logger, true then false stops it, and an unchanged value does
    // nothing.
    logActivityOnBroker = preferences.getBoolean("logActivityOnBroker", false);

    addPreferencesFromResource(R.xml.settings);
  }

  @Override
  protected void onDestroy()
  {
    try
    {
      final boolean logActivityOnBrokerNew = preferences.getBoolean("logActivityOnBroker", false);
      if (logActivityOnBrokerNew != logActivityOnBroker)
      {
        if (logActivityOnBrokerNew)
        {
          SmartiesApplication.BROKER_LOGGER.start();
        }
        else
        {
          SmartiesApplication.BROKER_LOGGER.stop();
        }
      }
    }
    finally
    {
      super.onDestroy();
    }
  }
}
