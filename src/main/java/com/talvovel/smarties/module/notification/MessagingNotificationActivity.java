/*
 * Shows publications on the "MessagingNotification" topic and lets the user publish one from a
 * footer form. The history comes from the saved instance state, or else from the intent extra that
 * MessagingNotificationService fills with its own list. The wrapper list is rebuilt from that
 * history on every retrieval. The menu adds start and stop commands for that service, each enabled
 * only in the matching state.
 */
package com.talvovel.smarties.module.notification;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talvovel.droid4me.framework.Commands;
import com.talvovel.droid4me.framework.DetailsProvider;
import com.talvovel.droid4me.framework.LifeCycle;
import com.talvovel.droid4me.menu.StaticMenuCommand;
import com.talvovel.smarties.R;
import com.talvovel.smarties.bo.MessagingNotification;
import com.talvovel.smarties.service.BrokerService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A simple [activity][android.app.Activity] class which display the incoming messages, and the possibility to send a new one. It shows also the history of the reception messages, even beyond the notification handling.
 * 
 */
public final class MessagingNotificationActivity
    extends MessagesListActivity
    implements View.OnClickListener
{

  /**
   * Key of the history both in the saved-instance bundle and in the extras of the intent that
   * opens this activity.
   */
  static final String MESSAGES = "messages";

  private EditText title;

  private EditText text;

  @Override
  protected int getTitleId()
  {
    return R.string.MessagingNotification_activitTitle;
  }

  @Override
  protected String getTopic()
  {
    return "MessagingNotification";
  }

  @Override
  protected String getBrokerClientId()
  {
    // The same client id that MessagingNotificationService uses for its own connection.
    return BrokerService.CLIENT_ID + "2";
  }

  @Override
  protected MessagingNotification computeMessage(String payload, Calendar calendar)
  {
    // The payload is kept as is until parse runs on first display.
    return new MessagingNotification(payload, calendar);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Saved state takes precedence over the intent. If neither holds the key, messages stays null
    // until retrieveBusinessObjectsList creates an empty list.
    if (savedInstanceState != null && savedInstanceState.containsKey(MESSAGES) == true)
    {
      this.messages = (ArrayList<MessagingNotification>) savedInstanceState.getSerializable(MESSAGES);
    }
    else
    {
      this.messages = (ArrayList<MessagingNotification>) getIntent().getSerializableExtra(MESSAGES);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    // Lets onCreate restore the history when the activity is recreated.
    bundle.putSerializable(MESSAGES, messages);
  }

  @Override
  public void onRetrieveDisplayObjects()
  {
    super.onRetrieveDisplayObjects();
    final View sender = LayoutInflater.from(this).inflate(R.layout.messaging_notification_footer, null);
    // Kept in fields because onClick reads them.
    this.title = (EditText) sender.findViewById(R.id.title);
    this.text = (EditText) sender.findViewById(R.id.text);
    final Button button = (Button) sender.findViewById(R.id.send);
    button.setOnClickListener(this);
    getSmartListView().setHeaderFooterView(false, true, sender);
  }

  public List<? extends DetailsProvider.BusinessViewWrapper<?>> retrieveBusinessObjectsList()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    if (this.messages == null)
    {
      this.messages = new ArrayList<MessagingNotification>();
    }
    // Unlike in the base class, the wrappers are rebuilt from messages on every call, one per
    // notification, in the same newest-first order.
    this.wrappers = new ArrayList<DetailsProvider.BusinessViewWrapper<?>>();
    for (MessagingNotification messagingNotification : messages)
    {
      wrappers.add(new PublicationEventItem(messagingNotification));
    }
    return this.wrappers;
  }

  @Override
  public List<StaticMenuCommand> getMenuCommands()
  {
    final List<StaticMenuCommand> menuCommands = super.getMenuCommands();

    menuCommands.add(new StaticMenuCommand(getString(R.string.MessagingNotification_menu_start), '2', 's', android.R.drawable.ic_menu_manage, new Commands.StaticExecutable()
    {
      public void run()
      {
        startService(new Intent(getApplicationContext(), MessagingNotificationService.class));
        Toast.makeText(getApplicationContext(), R.string.MessagingNotification_toast_serviceStarted, Toast.LENGTH_SHORT).show();
      }

      @Override
      public boolean isEnabled()
      {
        // Enabled only while the service's static flag says it is not running. The stop command
        // below uses the opposite test.
        return MessagingNotificationService.isStarted() == false;
      }
    }));

    menuCommands.add(new StaticMenuCommand(getString(R.string.MessagingNotification_menu_stop), '2', 's', android.R.drawable.ic_menu_manage, new Commands.StaticExecutable()
    {
      public void run()
      {
        stopService(new Intent(getApplicationContext(), MessagingNotificationService.class));
        Toast.makeText(getApplicationContext(), R.string.MessagingNotification_toast_serviceStopped, Toast.LENGTH_SHORT).show();
      }

      @Override
      public boolean isEnabled()
      {
        return MessagingNotificationService.isStarted() == true;
      }
    }));

    return menuCommands;
  }

  public void onClick(View view)
  {
    // An empty title blocks sending and shows a toast. The text field may be empty.
    if (title.getText().toString().length() <= 0)
    {
      Toast.makeText(this, R.string.MessagingNotification_toast_messageWithNoTitle, Toast.LENGTH_LONG).show();
    }
    else
    {
      try
      {
        // Builds the message from this activity's client id, title and text, serializes it with
        // toMessage and publishes it on the topic this activity subscribes to.
        BrokerService.getInstance().publish(connectionInfo, getTopic(), new MessagingNotification(getBrokerClientId(), title.getText().toString(), text.getText().toString()).toMessage());
      }
      catch (BrokerService.BrokerException exception)
      {
        // A failed publish only shows a toast, and the typed fields are kept.
        Toast.makeText(this, R.string.MessagingNotification_toast_sendFailure, Toast.LENGTH_LONG).show();
      }
    }
  }

}
