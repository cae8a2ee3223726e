/*
 * Switches one frame between two child views of this group activity: a modules list child
 * activity, and a gallery whose pages each host a per-module description child activity. The
 * framework lifecycle fills it in order. The header supplies the List and Gallery buttons, and
 * onRetrieveDisplayObjects adds the gallery to the frame. onRetrieveBusinessObjects loads the
 * module descriptions, then onFulfillDisplayObjects builds the gallery adapter, starts page 0 and
 * simulates a List click. onClick changes visibility and the button markers, and it relies on
 * galleryActivityId and galleryActivityIntent, which computeGalleryActivityIdAndIntent overwrites
 * for each position. While the activity is started, a broadcast receiver moves the gallery one
 * page left or right.
 */
package com.talvovel.smarties;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.talvovel.droid4me.app.SmartGroupActivity;
import com.talvovel.droid4me.ext.widget.SmartGallery;
import com.talvovel.droid4me.framework.Commands;
import com.talvovel.droid4me.framework.LifeCycle;
import com.talvovel.droid4me.menu.StaticMenuCommand;
import com.talvovel.smarties.bo.ModuleDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the modules list and the modules gallery.
 */
public final class ModulesGroupActivity
    extends SmartGroupActivity
    implements View.OnClickListener
{

  private Button listButton;

  private Button galleryButton;

  private SmartGallery gallery;

  /**
   * Loaded in onRetrieveBusinessObjects. Its size fixes the gallery page count, and each index is
   * a gallery position.
   */
  private List<ModuleDescription> moduleDescriptions;

  /**
   * Root view of the hosted list child activity. It is null until the first List click; after that
   * it stays in the frame and is only hidden or shown.
   */
  private View modulesActivityView;

  /**
   * Created anew in each onStart and unregistered in onStop, so broadcasts are handled only while
   * the activity is started.
   */
  private BroadcastReceiver receiver;

  /**
   * Identifier and intent of the most recently computed gallery page, overwritten by
   * computeGalleryActivityIdAndIntent. The Gallery branch of onClick restarts whichever page was
   * computed last.
   */
  protected String galleryActivityId;

  protected Intent galleryActivityIntent;

  /**
   * Builds the four options-menu entries: settings, share, contact and about. It is a
   * package-level static so the same list can be built from any Context. Each command captures
   * that context and starts an activity from it when run.
   */
  static List<StaticMenuCommand> getMenuCommonCommands(final Context context)
  {
    final List<StaticMenuCommand> staticMenuCommands = new ArrayList<StaticMenuCommand>();
    staticMenuCommands.add(new StaticMenuCommand(context.getString(R.string.Modules_menu_settings), '1', 'p', android.R.drawable.ic_menu_preferences,
        new Commands.StaticEnabledExecutable()
        {
          public void run()
          {
            context.startActivity(new Intent(context, SettingsActivity.class));
          }
        }));
    staticMenuCommands.add(new StaticMenuCommand(context.getString(R.string.Modules_menu_send), '2', 's', android.R.drawable.ic_menu_send,
        new Commands.StaticEnabledExecutable()
        {
          public void run()
          {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.Modules_sendSubject));
            // The share link is built from the package name of the application class, so it
            // follows that class's package.
            final String applicationUrl = "http://market.android.com/search?q=pname:"
                + SmartiesApplication.class.getPackage().getName();
            final SpannableString applicationUrlSpannable = new SpannableString(applicationUrl);
            // The URL span covers the whole link text, from 0 to its length, so the entire link is
            // marked as a URL.
            applicationUrlSpannable.setSpan(new URLSpan(applicationUrl), 0, applicationUrlSpannable.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            final SpannableString talvoVelTeam = new SpannableString(context.getString(R.string.Modules_sendBody3));
            // The span end reads the string resource again; that length equals the spannable's own
            // length.
            talvoVelTeam.setSpan(new URLSpan("http://www.vendor.example"), 0, context.getString(R.string.Modules_sendBody3).length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            // Body order: body1, then the linked application URL, then body2, then the linked
            // signature. The spannable builder keeps the URL spans of the two linked parts.
            final SpannableStringBuilder stringBuilder = new SpannableStringBuilder(
                context.getString(R.string.Modules_sendBody1)).append(applicationUrlSpannable).append(context.getString(R.string.Modules_sendBody2))
                .append(talvoVelTeam);
            intent.putExtra(Intent.EXTRA_TEXT, stringBuilder);
            context.startActivity(intent);
          }
        }));
    staticMenuCommands.add(new StaticMenuCommand(context.getString(R.string.Modules_menu_contactUs), '3', 'c', android.R.drawable.ic_menu_send,
        new Commands.StaticEnabledExecutable()
        {
          public void run()
          {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "contact@vendor.example" });
            intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.Modules_contactUsSubject));
            intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.Modules_contactUsBody));
            context.startActivity(intent);
          }
        }));
    staticMenuCommands.add(new StaticMenuCommand(context.getString(R.string.Modules_menu_about), '4', 'a', android.R.drawable.ic_menu_help,
        new Commands.StaticEnabledExecutable()
        {
          public void run()
          {
            context.startActivity(new Intent(context, AboutActivity.class));
          }
        }));
    return staticMenuCommands;
  }

  public void onClick(View source)
  {
    if (source == listButton)
    {
      // Skips when the list is already the current child, so repeated List clicks neither restart
      // it nor replay the fade.
      if (getCurrentActivityId() == null || getCurrentActivityId() != null && getCurrentActivityId().equals(ModulesActivity.class.getName()) == false)
      {
        // Only the first returned view is added to the frame. Later starts just reassign the field
        // to the returned view.
        if (modulesActivityView == null)
        {
          modulesActivityView = startActivity(ModulesActivity.class.getName(), new Intent(getApplicationContext(), ModulesActivity.class));
          getFrameLayout().addView(modulesActivityView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        }
        else
        {
          modulesActivityView = startActivity(ModulesActivity.class.getName(), new Intent(getApplicationContext(), ModulesActivity.class));
        }
        modulesActivityView.setVisibility(View.VISIBLE);
        modulesActivityView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));

        // The list and the gallery share the frame, so showing one means hiding the other.
        gallery.setVisibility(View.GONE);

        listButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.selection_visible, 0, 0, 0);
        galleryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.selection_invisible, 0, 0, 0);
      }
    }
    else if (source == galleryButton)
    {
      // Acts only while the list is the current child, so a second Gallery click does nothing.
      if (getCurrentActivityId().equals(ModulesActivity.class.getName()))
      {
        // Restarts the last computed gallery page so it becomes the current child again. Right
        // after onFulfillDisplayObjects that is page 0, unless the adapter has since built other
        // pages.
        startActivity(galleryActivityId, galleryActivityIntent);
        gallery.setVisibility(View.VISIBLE);
        gallery.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));

        if (modulesActivityView != null)
        {
          modulesActivityView.setVisibility(View.GONE);
        }

        galleryButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.selection_visible, 0, 0, 0);
        listButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.selection_invisible, 0, 0, 0);
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // The theme must be set before super.onCreate builds the window.
    setTheme(R.style.Theme_Smarties_NoTitle);
    super.onCreate(savedInstanceState);
  }

  @Override
  protected View getHeaderLayout()
  {
    // The header buttons are captured here; their listeners are attached only in
    // onFulfillDisplayObjects, after business objects are loaded.
    final View view = this.getLayoutInflater().inflate(R.layout.modules_group_header, null);
    listButton = (Button) view.findViewById(R.id.list);
    galleryButton = (Button) view.findViewById(R.id.gallery);
    return view;
  }

  @Override
  protected Intent getSubIntent(String localActivityManagerIdentifier)
  {
    // No sub-intent is supplied; this class starts its children explicitly.
    return null;
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    receiver = new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        // Moves one page right when showRight is true, otherwise left. At position 2, true selects
        // 3 and false selects 1. The extra defaults to false, so a broadcast without it moves
        // left.
        gallery.setSelection(gallery.getSelectedItemPosition() + (intent.getBooleanExtra("showRight", false) ? +1 : -1), true);
      }
    };
    registerReceiver(receiver, new IntentFilter("nextPreviousAction"));
  }

  @Override
  protected void onStop()
  {
    try
    {
      // super.onStop runs even if unregistering throws.
      if (receiver != null)
      {
        unregisterReceiver(receiver);
      }
    }
    finally
    {
      super.onStop();
    }
  }

  @Override
  public void onRetrieveDisplayObjects()
  {
    super.onRetrieveDisplayObjects();

    // The gallery has no spacing, fully opaque unselected pages and no fading edges, and it sends
    // no selection callbacks during a fling.
    gallery = new SmartGallery(this);
    gallery.setSpacing(0);
    gallery.setUnselectedAlpha(1);
    gallery.setHorizontalFadingEdgeEnabled(false);
    gallery.setCallbackDuringFling(false);
    getFrameLayout().addView(gallery, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    moduleDescriptions = ModuleDescription.getModules(getApplicationContext());
  }

  @Override
  public void onFulfillDisplayObjects()
  {
    listButton.setOnClickListener(this);
    galleryButton.setOnClickListener(this);

    // Arrays sized to the module count cache each page's container and child view by position, so
    // each page is built and its child started at most once.
    final int count = moduleDescriptions.size();
    final View[] views = new View[count];
    final LinearLayout[] linearLayouts = new LinearLayout[count];

    gallery.setAdapter(new BaseAdapter()
    {

      public int getCount()
      {
        return count;
      }

      public Object getItem(int position)
      {
        // The position serves both as the item and as its id.
        return position;
      }

      public long getItemId(int position)
      {
        return position;
      }

      public View getView(int position, View convertView, ViewGroup parent)
      {
        if (log.isDebugEnabled())
        {
          log.debug("getView() method invoked with " + position + " and with the convert view '" + convertView + "'");
        }
        // A cached container is returned whatever convertView holds, so the gallery's view
        // recycling is bypassed.
        LinearLayout resultLinearLaoyut = linearLayouts[position];
        if (resultLinearLaoyut != null)
        {
          return resultLinearLaoyut;
        }
        else
        {
          resultLinearLaoyut = new LinearLayout(getApplicationContext());
          resultLinearLaoyut.setLayoutParams(new SmartGallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
          resultLinearLaoyut.setOrientation(LinearLayout.VERTICAL);

          final LinearLayout separator = new LinearLayout(getApplicationContext());
          separator.setBackgroundColor(getResources().getColor(R.color.grey));
          // The separator is given zero height. The description view below it fills the page.
          resultLinearLaoyut.addView(separator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0));

          // Overwrites the shared id and intent fields, so after the gallery builds a page those
          // fields refer to that page.
          computeGalleryActivityIdAndIntent(position);
          // Each position gets a distinct child id, for example ModuleDescriptionActivity3 for
          // position 3.
          views[position] = startActivity(galleryActivityId, galleryActivityIntent);
          resultLinearLaoyut.addView(views[position], new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

          linearLayouts[position] = resultLinearLaoyut;
          return resultLinearLaoyut;
        }
      }
    });

    // startup the first activity
    computeGalleryActivityIdAndIntent(0);
    // Starting page 0 leaves the shared fields pointing at it. The simulated List click that
    // follows then makes the list the current child.
    startActivity(galleryActivityId, galleryActivityIntent);
    // we simulate a click over the "List" button
    onClick(listButton);
  }

  @Override
  public List<StaticMenuCommand> getMenuCommands()
  {
    return ModulesGroupActivity.getMenuCommonCommands(this);
  }

  private void computeGalleryActivityIdAndIntent(int position)
  {
    // With 5 modules, position 0 gives showLeft false and showRight true, and position 4 gives
    // showLeft true and showRight false (4 < 4 is false). The description page uses these extras
    // to decide which arrows to offer.
    galleryActivityId = ModuleDescriptionActivity.class.getSimpleName() + position;
    galleryActivityIntent = new Intent(this, ModuleDescriptionActivity.class)
        .putExtra("moduleDescription", moduleDescriptions.get(position)).putExtra("showLeft", position > 0).putExtra("showRight", position < moduleDescriptions.size() - 1);
  }

}
