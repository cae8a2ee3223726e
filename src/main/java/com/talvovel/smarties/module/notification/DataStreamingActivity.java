package com.talvovel.smarties.module.notification;

import android.content.Intent;

import com.talvovel.droid4me.framework.Commands;
import com.talvovel.droid4me.menu.StaticMenuCommand;
import com.talvovel.smarties.R;
import com.talvovel.smarties.SettingsActivity;
import com.talvovel.smarties.bo.MessagingNotification;
import com.talvovel.smarties.service.BrokerService;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * An activity class which allows to be warned when information about the Android application lifecycle (when it is started, when it is interrupted...) is "published" on the "LifeCycle" topic.
 * 
 */
public final class DataStreamingActivity
    extends MessagesListActivity
{

  @Override
  protected int getTitleId()
  {
    return R.string.DataStreaming_activitTitle;
  }

  @Override
  protected String getTopic()
  {
    return "LifeCycle";
  }

  @Override
  protected String getBrokerClientId()
  {
    return BrokerService.CLIENT_ID;
  }

  @Override
  protected MessagingNotification computeMessage(String payload, Calendar calendar)
  {
    return new DataStreamMessage(payload, calendar);
  }

  @Override
  public List<StaticMenuCommand> getMenuCommands()
  {
    final List<StaticMenuCommand> menuCommands = super.getMenuCommands();
    menuCommands.add(new StaticMenuCommand(getString(R.string.Modules_menu_settings), '2', 'p', android.R.drawable.ic_menu_preferences, new Commands.StaticEnabledExecutable()
    {
      public void run()
      {
        startActivity(new Intent(DataStreamingActivity.this, SettingsActivity.class));
      }
    }));
    return menuCommands;
  }

  /**
   * A data class which stores the content of a sent message.
   * 
   */
  private final static class DataStreamMessage
      extends MessagesListActivity.Message
  {

    private static final long serialVersionUID = -741602498663292450L;

    private DataStreamMessage(String payload, Calendar calendar)
    {
      super(payload, calendar);
    }

    @Override
    public void parse()
    {
      // The payload is read as "-"-separated fields: client id, a skipped token, activity class
      // name, sent time in epoch milliseconds, then client id again. A "-" inside any field shifts
      // every later field.
      final StringTokenizer tokenizer = new StringTokenizer(payload, "-");
      try
      {
        // This first value is kept only if the payload stops before the fifth field, which
        // overwrites it.
        clientId = tokenizer.nextToken();
        tokenizer.nextToken();
        title = tokenizer.nextToken();
        if (title != null && title.endsWith("Activity") == true)
        {
          // We remove the "Activity" suffix of the activity class name
          title = title.substring(0, title.lastIndexOf("Activity"));
        }
        // The parsed milliseconds fix the instant, so the time zones set here do not change the
        // resulting sentDate.
        final GregorianCalendar sentCalendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        sentCalendar.setTime(new Date(Long.parseLong(tokenizer.nextToken())));
        sentCalendar.setTimeZone(TimeZone.getDefault());
        sentDate = sentCalendar.getTime();
        clientId = tokenizer.nextToken();
      }
      catch (NoSuchElementException exception)
      {
        // The payload does not hold all the expected fields: we keep what could be read
      }
      catch (NumberFormatException exception)
      {
        // The payload does not hold a valid sent time: we keep what could be read
      }
      // This guarantees a non-null clientId, because computeColor() calls clientId.hashCode().
      if (clientId == null)
      {
        clientId = "";
      }
      if (sentDate == null)
      {
        // Without a readable sent time, the received time is shown in its place, so the sent
        // column is never null.
        sentDate = receivedCalendar.getTime();
      }
    }

  }

}
