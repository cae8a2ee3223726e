/*
 * Builds a list screen whose header bar is inflated once in onRetrieveDisplayObjects and then
 * driven through a HeaderListAttributes holder. The holder keeps references to the bar's buttons,
 * separators, title and progress indicator, so later setters change the bar without looking its
 * views up again. The broadcast listener calls toggleRefresh on that holder while loading runs,
 * and it reads the headerAttributes field assigned in onRetrieveDisplayObjects.
 */
package com.talvovel.smarties.module.headlines;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.WrappedSmartListActivity;
import com.talvovel.droid4me.framework.DetailsProvider;
import com.talvovel.droid4me.framework.LifeCycle;
import com.talvovel.smarties.R;

import java.util.List;

public class HeadlinesListActivity
    extends WrappedSmartListActivity
    implements AppPublics.SendLoadingIntent, AppPublics.BroadcastListenerProvider
{
  protected HeaderListAttributes headerAttributes;

  /**
   * A new listener is built on each call, and each one flips the header between its refresh button
   * and its progress indicator as loading starts and stops.
   */
  public AppPublics.BroadcastListener getBroadcastListener()
  {
    return new AppPublics.LoadingBroadcastListener(this)
    {
      @Override
      protected void onLoading(boolean isLoading)
      {
        headerAttributes.toggleRefresh(isLoading);
      }
    };
  }

  public List<? extends DetailsProvider.BusinessViewWrapper<?>> retrieveBusinessObjectsList()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    return null;
  }

  @Override
  public void onRetrieveDisplayObjects()
  {
    super.onRetrieveDisplayObjects();
    // The header is inflated with no parent and handed to the smart list view, which then owns
    // where it is placed.
    final View header = LayoutInflater.from(this).inflate(R.layout.headlines_header_list, null);
    headerAttributes = new HeaderListAttributes(header);
    getSmartListView().setHeaderFooterView(true, true, header);
  }

  /**
   * Child views are looked up once in the constructor, so each setter below only changes
   * visibility, icons or listeners.
   */
  protected final static class HeaderListAttributes
      implements View.OnClickListener
  {

    final ImageButton home;

    final TextView headerTitle;

    private final View separator2;

    final ImageButton actionOne;

    private final View separator3;

    final ImageButton refresh;

    private final ProgressBar refreshProgress;

    private final View separator4;

    final ImageButton actionTwo;

    /**
     * Starts false, and both setShowMetroReporter and setShowHome overwrite it; onClick handles
     * home clicks only while it is true.
     */
    private boolean enabledHome;

    public HeaderListAttributes(View view)
    {
      home = (ImageButton) view.findViewById(R.id.home);
      headerTitle = (TextView) view.findViewById(R.id.headerTitle);
      headerTitle.setText("ZDNet.fr");
      separator2 = view.findViewById(R.id.separator2);
      actionOne = (ImageButton) view.findViewById(R.id.action);
      separator3 = view.findViewById(R.id.separator3);
      refresh = (ImageButton) view.findViewById(R.id.refresh);
      refreshProgress = (ProgressBar) view.findViewById(R.id.refreshProgress);
      separator4 = view.findViewById(R.id.separator4);
      actionTwo = (ImageButton) view.findViewById(R.id.search);
      // The holder listens to home, refresh and actionTwo from the start, while actionOne gets a
      // listener only through setShowAction.
      home.setOnClickListener(this);
      home.setImageResource(R.drawable.icon);
      refresh.setOnClickListener(this);
      actionTwo.setOnClickListener(this);
    }

    public void updateTitle(String title)
    {
      headerTitle.setText(title);
    }

    /**
     * Only a true value changes the home icon; false keeps whatever icon is shown but stops
     * onClick from acting on home clicks.
     */
    public void setShowMetroReporter(boolean value)
    {
      enabledHome = value;
      if (value)
      {
        home.setImageResource(R.drawable.ic_title_globe);
      }
    }

    /**
     * The given listener replaces this holder on the home button, so home clicks no longer reach
     * onClick after this call.
     */
    public void setShowHome(boolean value, View.OnClickListener onClickListener)
    {
      enabledHome = value;
      if (value)
      {
        home.setImageResource(R.drawable.ic_title_home);
      }
      home.setOnClickListener(onClickListener);
    }

    /**
     * A null listener hides both the button and separator2 with GONE, so the bar closes the gap;
     * the icon is set either way.
     */
    public void setShowAction(int iconResourceId, View.OnClickListener onClickListener)
    {
      actionOne.setImageResource(iconResourceId);
      actionOne.setVisibility(onClickListener != null ? View.VISIBLE : View.GONE);
      separator2.setVisibility(onClickListener != null ? View.VISIBLE : View.GONE);
      actionOne.setOnClickListener(onClickListener);
    }

    public void setShowActionTwo(int iconResourceId, View.OnClickListener onClickListener)
    {
      actionTwo.setImageResource(iconResourceId);
      actionTwo.setVisibility(onClickListener != null ? View.VISIBLE : View.GONE);
      separator4.setVisibility(onClickListener != null ? View.VISIBLE : View.GONE);
      actionTwo.setOnClickListener(onClickListener);
    }

    /**
     * The refresh button and separator3 share one visibility, chosen by whether a listener is
     * given.
     */
    public void setShowRefresh(View.OnClickListener onClickListener)
    {
      refresh.setVisibility(onClickListener != null ? View.VISIBLE : View.GONE);
      separator3.setVisibility(onClickListener != null ? View.VISIBLE : View.GONE);
      refresh.setOnClickListener(onClickListener);
    }

    /**
     * INVISIBLE rather than GONE keeps the space of both views, so the bar does not shift when
     * they swap; ending a load makes refresh visible whatever setShowRefresh set before.
     */
    public void toggleRefresh(boolean isLoading)
    {
      refresh.setVisibility(isLoading ? View.INVISIBLE : View.VISIBLE);
      refreshProgress.setVisibility(isLoading ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onClick(View view)
    {
      if ((view == home && enabledHome) || view == refresh)
      {
      }
      else if (view == actionTwo)
      {
      }
    }

  }
}
