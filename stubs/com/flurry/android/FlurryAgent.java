/*
 * Stand-in for the Flurry analytics agent (com.flurry.android), which no registry serves: a plain
 * replacement with only the members this app calls, sending nothing.
 */
package com.flurry.android;

import android.content.Context;

/**
 * Records the sessions and events of the application; this stand-in does nothing.
 */
public final class FlurryAgent
{

  public static void onStartSession(Context context, String apiKey)
  {
  }

  public static void onEvent(String eventId)
  {
  }

  public static void onEndSession(Context context)
  {
  }

}
