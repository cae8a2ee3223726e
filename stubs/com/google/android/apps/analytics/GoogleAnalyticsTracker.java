/*
 * Stand-in for the Google Analytics tracker of the old Android SDK
 * (com.google.android.apps.analytics), which no registry serves: a plain replacement with only the
 * members this app calls, sending nothing.
 */
package com.google.android.apps.analytics;

import android.content.Context;

/**
 * Tracks the use of the application; this stand-in does nothing.
 */
public final class GoogleAnalyticsTracker
{

  /**
   * The single instance.
   */
  private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

  private GoogleAnalyticsTracker()
  {
  }

  public static GoogleAnalyticsTracker getInstance()
  {
    return instance;
  }

  public void start(String accountId, Context context)
  {
  }

}
