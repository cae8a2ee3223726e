package com.talvovel.smarties;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvovel.droid4me.app.SmartActivity;
import com.talvovel.droid4me.framework.LifeCycle;
import com.talvovel.droid4me.ws.WebServiceCaller;
import com.talvovel.smarties.bo.ModuleDescription;

import java.io.IOException;

/**
 * A page of the modules gallery: the description of a module, a button which runs it, and buttons
 * which move the gallery to the previous and next pages.
 */
public final class ModuleDescriptionActivity
    extends SmartActivity
    implements View.OnClickListener
{

  /**
   * The broadcast action which asks the modules gallery to move one page.
   */
  private static final String NEXT_PREVIOUS_ACTION = "nextPreviousAction";

  /**
   * The module the page describes.
   */
  private ModuleDescription moduleDescription;

  /**
   * The HTML page of the module, read from its raw resource.
   */
  private String html;

  /**
   * Shows the icon of the module.
   */
  private ImageView icon;

  /**
   * Shows the title of the module.
   */
  private TextView title;

  /**
   * Shows the HTML page of the module.
   */
  private WebView webView;

  /**
   * Starts the module.
   */
  private Button run;

  /**
   * Moves the gallery to the previous page.
   */
  private Button leftButton;

  /**
   * Moves the gallery to the next page.
   */
  private Button rightButton;

  /**
   * Returns the raw resource holding the HTML page of a module.
   */
  private static int getRawResourceId(ModuleDescription.Type type)
  {
    switch (type)
    {
    case Gallery:
      return R.raw.gallery;
    case CoverFlow:
      return R.raw.cover_flow;
    case Map:
      return R.raw.map;
    case Headlines:
      return R.raw.headlines;
    case Indicators:
      return R.raw.economical_indicators;
    case NewsFeed:
      return R.raw.news_feed;
    case DataStreaming:
      return R.raw.data_streaming;
    case MessagingNotification:
      return R.raw.messaging_notification;
    case Theme:
      return R.raw.theme;
    default:
      return 0;
    }
  }

  @Override
  public void onRetrieveDisplayObjects()
  {
    setContentView(R.layout.module_description);
    icon = (ImageView) findViewById(R.id.icon);
    title = (TextView) findViewById(R.id.title);
    webView = (WebView) findViewById(R.id.webView);
    run = (Button) findViewById(R.id.run);
    leftButton = (Button) findViewById(R.id.leftButton);
    rightButton = (Button) findViewById(R.id.rightButton);
    run.setOnClickListener(this);
    leftButton.setOnClickListener(this);
    rightButton.setOnClickListener(this);
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    moduleDescription = (ModuleDescription) getIntent().getSerializableExtra("moduleDescription");
    try
    {
      html = WebServiceCaller.getString(getResources().openRawResource(ModuleDescriptionActivity.getRawResourceId(moduleDescription.type)));
    }
    catch (IOException exception)
    {
      throw new LifeCycle.BusinessObjectUnavailableException("Cannot read the description page of the module '" + moduleDescription.type + "'", exception);
    }
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    icon.setImageResource(moduleDescription.iconResourceId);
    title.setText(moduleDescription.title);
    webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    // A button which has no page to move to keeps its room, but is hidden
    leftButton.setVisibility(getIntent().getBooleanExtra("showLeft", false) == true ? View.VISIBLE : View.INVISIBLE);
    rightButton.setVisibility(getIntent().getBooleanExtra("showRight", false) == true ? View.VISIBLE : View.INVISIBLE);
  }

  @Override
  public void onSynchronizeDisplayObjects()
  {
  }

  public void onClick(View view)
  {
    if (view == run)
    {
      startActivity(new Intent(this, ModulesActivity.getModuleActivityClass(moduleDescription.type)));
    }
    else
    {
      // ModulesGroupActivity moves its gallery one page right when "showRight" is true, left otherwise
      sendBroadcast(new Intent(ModuleDescriptionActivity.NEXT_PREVIOUS_ACTION).putExtra("showRight", view == rightButton));
    }
  }

}
