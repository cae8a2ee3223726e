package com.talvovel.smarties;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android does, in Robolectric: the application, then the launcher intent to the
 * splash screen, which moves on to the modules screen; prints what that screen lists. Run with
 * "mvn -q test -Dtest=Start".
 */
@RunWith(RobolectricTestRunner.class)
public final class Start
{

  @Test
  public void start()
      throws Exception
  {
    SmartiesHost.setUp();
    final ListView list = SmartiesHost.modulesList(SmartiesHost.launch()).getSmartListView().getListView();
    final ListAdapter adapter = list.getAdapter();
    System.out.println("The modules screen lists:");
    for (int position = 0; position < adapter.getCount(); position++)
    {
      final android.view.View row = adapter.getView(position, null, list);
      System.out.println("- " + ((TextView) row.findViewById(R.id.title)).getText() + ": " + ((TextView) row.findViewById(R.id.description)).getText());
    }
  }

}
