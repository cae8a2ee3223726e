/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves: a plain
 * replacement with only the members this app calls.
 */
package com.google.android.maps;

import android.app.Activity;

/**
 * The activity hosting a {@link MapView}.
 */
public abstract class MapActivity
    extends Activity
{
}
