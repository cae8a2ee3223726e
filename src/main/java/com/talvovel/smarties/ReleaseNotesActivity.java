/*
 * Shows the release notes page for the version code passed in the intent inside a web view that
 * has zoom and multiple windows disabled. A close button finishes the activity. All setup happens
 * in onRetrieveDisplayObjects; the other lifecycle hooks are empty.
 */
package com.talvovel.smarties;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.talvovel.droid4me.app.SmartActivity;
import com.talvovel.droid4me.framework.LifeCycle;

/**
 * Displays the release notes of the current version.
 */
public final class ReleaseNotesActivity
    extends SmartActivity
    implements View.OnClickListener
{

  /**
   * Intent extra keys. Only CURRENT_VERSION_CODE is read here; it defaults to 0 when absent, which
   * selects the page with suffix 0.
   */
  static final String PREVIOUS_VERSION_CODE = "previousVersionCode";
  static final String CURRENT_VERSION_CODE = "currentVersionCode";

  @Override
  public void onRetrieveDisplayObjects()
  {
    setContentView(R.layout.releasenotes);
    final WebView webView = (WebView) findViewById(R.id.webView);
    webView.getSettings().setSupportMultipleWindows(false);
    webView.getSettings().setSupportZoom(false);
    webView.loadUrl(
        "http://api.vendor.example/smarties/releasenotes/releasenotes_" + getIntent().getIntExtra(ReleaseNotesActivity.CURRENT_VERSION_CODE, 0)
            + ".html");

    final Button close = (Button) findViewById(R.id.close);
    close.setOnClickListener(this);
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
  }

  @Override
  public void onFulfillDisplayObjects()
  {
  }

  @Override
  public void onSynchronizeDisplayObjects()
  {
  }

  public void onClick(View view)
  {
    // Any click finishes the screen; the close button is the only view this listener is set on.
    finish();
  }

}
