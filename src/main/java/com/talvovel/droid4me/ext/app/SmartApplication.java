package com.talvovel.droid4me.ext.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.talvovel.droid4me.app.ActivityController;
import com.talvovel.droid4me.framework.LifeCycle;
import com.talvovel.droid4me.log.Logger;
import com.talvovel.droid4me.log.LoggerFactory;

/**
 * The application of the framework: when created, it sets the log level, reads the texts of its error dialogs and
 * registers its redirector, interceptor and exception handler, then hands on to {@link #onCreateCustom()}.
 */
public abstract class SmartApplication
    extends Application
{

  /**
   * The logger of the application.
   */
  protected static final Logger log = LoggerFactory.getInstance(SmartApplication.class);

  /**
   * The texts of the error dialogs.
   */
  private SmartApplication.I18N i18n;

  /**
   * The texts of the problem reports.
   */
  private SmartApplication.I18NExt i18nExt;

  /**
   * The e-mail address the problem reports are sent to.
   */
  private String logReportRecipient;

  /**
   * The texts of the error dialogs of the default exception handler.
   */
  public static class I18N
  {

    /**
     * The title of the error dialogs.
     */
    public final CharSequence dialogBoxErrorTitle;

    /**
     * The message when the business objects of a screen are unavailable.
     */
    public final CharSequence businessObjectAvailabilityProblemHint;

    /**
     * The message of an unhandled problem.
     */
    public final CharSequence otherProblemHint;

    /**
     * @param serviceProblemHint
     *          not kept: no service problem is raised
     * @param connectivityProblemHint
     *          not kept: no problem is reported as a connectivity one
     */
    public I18N(CharSequence dialogBoxErrorTitle, CharSequence serviceProblemHint, CharSequence businessObjectAvailabilityProblemHint,
        CharSequence connectivityProblemHint, CharSequence otherProblemHint)
    {
      this.dialogBoxErrorTitle = dialogBoxErrorTitle;
      this.businessObjectAvailabilityProblemHint = businessObjectAvailabilityProblemHint;
      this.otherProblemHint = otherProblemHint;
    }

  }

  /**
   * The texts of the reports of unhandled problems.
   */
  public static class I18NExt
  {

    /**
     * The name of the application, the subject of the reports.
     */
    public final String applicationName;

    /**
     * The label of the button which sends a report.
     */
    public final CharSequence reportButtonLabel;

    /**
     * @param retrievingLogProgressMessage
     *          not kept: a report is sent at once, without any progress shown
     */
    public I18NExt(String applicationName, CharSequence reportButtonLabel, String retrievingLogProgressMessage)
    {
      this.applicationName = applicationName;
      this.reportButtonLabel = reportButtonLabel;
    }

  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    LoggerFactory.logLevel = getLogLevel();
    i18n = getI18N();
    i18nExt = getI18NExt();
    logReportRecipient = getLogReportRecipient();
    ActivityController.register(getActivityRedirector(), getActivityInterceptor(), getExceptionHandler());
    onCreateCustom();
  }

  protected abstract SmartApplication.I18N getI18N();

  protected abstract SmartApplication.I18NExt getI18NExt();

  /**
   * @return the lowest {@link Log} level written
   */
  protected abstract int getLogLevel();

  /**
   * @return the e-mail address the reports of unhandled problems are sent to
   */
  protected abstract String getLogReportRecipient();

  /**
   * Invoked at the end of {@link #onCreate()}: the framework has touched neither the persistence, nor the image
   * downloaders, nor the web services before.
   */
  protected void onCreateCustom()
  {
  }

  /**
   * @return the redirector of the activities
   */
  protected abstract ActivityController.Redirector getActivityRedirector();

  /**
   * @return the interceptor of the activities
   */
  protected abstract ActivityController.Interceptor getActivityInterceptor();

  /**
   * The default handler logs the problem, then shows it in a dialog with the {@link SmartApplication.I18N} texts; an
   * unhandled problem may be sent by e-mail to the {@link #getLogReportRecipient() recipient}.
   */
  protected ActivityController.ExceptionHandler getExceptionHandler()
  {
    return new ActivityController.ExceptionHandler()
    {

      public void onException(final Activity activity, final Throwable throwable)
      {
        if (log.isErrorEnabled())
        {
          log.error("A problem occurred with the activity '" + (activity == null ? null : activity.getClass().getName()) + "'", throwable);
        }
        if (activity != null)
        {
          activity.runOnUiThread(new Runnable()
          {
            public void run()
            {
              showProblem(activity, throwable);
            }
          });
        }
      }

    };
  }

  private void showProblem(final Activity activity, final Throwable throwable)
  {
    final AlertDialog.Builder builder = new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(
        i18n.dialogBoxErrorTitle).setPositiveButton(android.R.string.ok, null);
    if (throwable instanceof LifeCycle.BusinessObjectUnavailableException)
    {
      builder.setMessage(i18n.businessObjectAvailabilityProblemHint);
    }
    else
    {
      builder.setMessage(i18n.otherProblemHint);
      builder.setNegativeButton(i18nExt.reportButtonLabel, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int which)
        {
          activity.startActivity(new Intent(Intent.ACTION_SEND).setType("message/rfc822").putExtra(Intent.EXTRA_EMAIL, new String[] { logReportRecipient })
              .putExtra(Intent.EXTRA_SUBJECT, i18nExt.applicationName).putExtra(Intent.EXTRA_TEXT, Log.getStackTraceString(throwable)));
        }
      });
    }
    builder.show();
  }

}
