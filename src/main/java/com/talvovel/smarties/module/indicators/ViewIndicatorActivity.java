package com.talvovel.smarties.module.indicators;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.googlecode.charts4j.AxisLabels;
import com.googlecode.charts4j.AxisLabelsFactory;
import com.googlecode.charts4j.AxisStyle;
import com.googlecode.charts4j.AxisTextAlignment;
import com.googlecode.charts4j.Color;
import com.googlecode.charts4j.Data;
import com.googlecode.charts4j.Fills;
import com.googlecode.charts4j.GCharts;
import com.googlecode.charts4j.Line;
import com.googlecode.charts4j.LineChart;
import com.googlecode.charts4j.LineStyle;
import com.googlecode.charts4j.LinearGradientFill;
import com.googlecode.charts4j.Plots;
import com.talvovel.droid4me.app.AppPublics;
import com.talvovel.droid4me.app.SmartActivity;
import com.talvovel.droid4me.cache.Values;
import com.talvovel.droid4me.ext.download.AdvancedImageDownloader;
import com.talvovel.droid4me.framework.LifeCycle;
import com.talvovel.droid4me.widget.SmartImageView;
import com.talvovel.smarties.R;
import com.talvovel.smarties.SmartiesApplication;
import com.talvovel.smarties.bo.WorldBankCountry;
import com.talvovel.smarties.bo.WorldBankIndicator;
import com.talvovel.smarties.bo.WorldBankInfoData;
import com.talvovel.smarties.service.WorldBankWs;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The activity in charge of displaying the information concerning an indicator (e.g. name, long
 * name, source, topics, etc.) but also its values for a list of countries within a chart created by
 * the google API.
 * 
 */
public class ViewIndicatorActivity
    extends SmartActivity
    implements LifeCycle.BusinessObjectsRetrievalAsynchronousPolicy, AppPublics.SendLoadingIntent, AppPublics.BroadcastListenerProvider
{

  // The display objects
  private SmartImageView image;

  // The business objects used for the script
  private ArrayList<WorldBankCountry> listCountry;

  /**
   * One data list per country, added in the same order as listCountry, so index i in both refers
   * to the same country.
   */
  private List<List<WorldBankInfoData>> listDataCountry;

  // The indicator used for the script
  private WorldBankIndicator indicator;

  // The final chart externalized by google API
  private LineChart chart;

  /**
   * Created each time loading starts and dismissed when it ends, so a false call is expected only
   * after a true one.
   */
  protected AlertDialog pDialog;

  // The array with every colors used to draw the chart's lines
  private final Color[] colors = new Color[] { Color.POWDERBLUE, Color.ORANGE, Color.RED, Color.GREEN, Color.ANTIQUEWHITE, Color.CYAN, Color.ORCHID };

  @Override
  public void onRetrieveDisplayObjects()
  {
    // Fullscreen is requested before setContentView at the end of this method, while the window is
    // still being set up.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    image = new SmartImageView(this);
    // The view shows a loading placeholder, centred on a grey background, until the chart bitmap
    // is bound.
    image.setRatio(-1);
    image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    image.setScaleType(ImageView.ScaleType.CENTER);
    image.setBackgroundColor(getResources().getColor(R.color.grey));
    image.setImageResource(R.drawable.loading_photo_150);

    setContentView(image);
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    WorldBankWs.WorldBankIndicatorParameters paramsCountry = new WorldBankWs.WorldBankIndicatorParameters();

    // Retrieve the parameters of the activity
    Intent intent = getIntent();
    listDataCountry = new ArrayList<List<WorldBankInfoData>>();
    indicator = (WorldBankIndicator) intent.getSerializableExtra("INDICATOR");
    listCountry = (ArrayList<WorldBankCountry>) intent.getSerializableExtra("COUNTRY");

    // Get the data of the selected countries for this indicator
    for (WorldBankCountry country : listCountry)
    {
      // The same parameters object is reused for every country; only its code and country fields
      // change between requests.
      paramsCountry.code = indicator.id;
      paramsCountry.country = country.id;
      try
      {
        if (log.isDebugEnabled())
        {
          log.debug(" + WebService: Retrieve indicator's data of " + country.name);
        }
        // A copy is reversed: the web service keeps the list it returns in memory, and gives it again
        // to the next view of the same series.
        List<WorldBankInfoData> listData = new ArrayList<WorldBankInfoData>(WorldBankWs.getInstance().getStats(paramsCountry));
        // The chart plots values in list order, so this reversed order is the one that reaches the
        // x axis.
        Collections.reverse(listData);
        listDataCountry.add(listData);
      }
      catch (Values.CacheException exception)
      {
        // One country failing aborts the whole retrieval, and none of the chart is built.
        throw new LifeCycle.BusinessObjectUnavailableException("Cannot access to the infos data", exception);
      }
    }

    // Internal vars used for the chart
    Double valMaxData = Double.NaN;
    Double valMinData = Double.NaN;
    Double lastGoodValue = Double.NaN;
    Double valDouble;

    // All internal List to draw the chart
    List<String> years = new ArrayList<String>();
    List<Line> lines = new ArrayList<Line>();
    List<Double> values = new ArrayList<Double>();

    // Initialize the variable to draw the chart
    int index = 0;
    for (List<WorldBankInfoData> dataCountry : listDataCountry)
    {

      years.clear();
      values.clear();

      // Get the maximum value of all the intermediary values
      valMaxData = 0d;
      // Both bounds start at 0, so the maximum is never below 0 and the minimum never above 0.
      // With only null values, both stay 0.
      valMinData = 0d;
      lastGoodValue = Double.NaN;
      for (WorldBankInfoData data : dataCountry)
      {
        if (data.value != null)
        {
          if (Double.parseDouble(data.value) > valMaxData)
          {
            valMaxData = Double.parseDouble(data.value);
          }
        }
        if (data.value != null)
        {
          if (Double.parseDouble(data.value) < valMinData)
          {
            valMinData = Double.parseDouble(data.value);
          }
        }
      }

      // Fill the arrays to fit in the graph
      for (WorldBankInfoData data : dataCountry)
      {
        // Only years divisible by 5 get a label, keeping the axis readable. A year that is not an
        // integer makes Integer.decode throw.
        years.add((Integer.decode(data.year) % 5 == 0 ? data.year : ""));
        valDouble = data.value == null ? Double.NaN : Double.parseDouble(data.value);
        // Positive values become a percentage of the country's maximum: with a maximum of 250, a
        // value of 50 gives 20. Missing, zero or negative values take lastGoodValue, the last
        // positive value's percentage, which is NaN until the first positive value.
        values.add(valDouble > 0 ? ((valDouble * 100) / valMaxData) : lastGoodValue);
        if (valDouble > 0)
        {
          lastGoodValue = (valDouble * 100) / valMaxData;
        }
      }

      // Colours repeat after seven countries. The legend name comes from listCountry at the same
      // index.
      Line line = Plots.newLine(Data.newData(values), colors[index % colors.length], listCountry.get(index).name);
      // A blank segment length of 0 makes the line solid.
      line.setLineStyle(LineStyle.newLineStyle(3, 1, 0));
      lines.add(line);
      index++;
    }

    // Create the google image chart variable
    chart = GCharts.newLineChart(lines);
    chart.setTitle(indicator.name, Color.WHITE, 14);

    DecimalFormat decimalFormat = new DecimalFormat("#.##");
    AxisStyle axisStyle = AxisStyle.newAxisStyle(Color.WHITE, 12, AxisTextAlignment.CENTER);
    // The x labels use the years of the last country processed. The y labels show the bounds of a
    // single country; with several, each line is a percentage of its own country's maximum, and so
    // are the labels.
    AxisLabels yAxis = listDataCountry.size() > 1 ? AxisLabelsFactory.newAxisLabels("0%", "25%", "50%", "75%", "100%")
        : AxisLabelsFactory.newAxisLabels(decimalFormat.format(valMinData), decimalFormat.format(valMaxData / 4),
        decimalFormat.format(valMaxData / 2), decimalFormat.format(valMaxData * 3 / 4), decimalFormat.format(valMaxData));
    AxisLabels xAxis = AxisLabelsFactory.newAxisLabels(years);
    xAxis.setAxisStyle(axisStyle);
    yAxis.setAxisStyle(axisStyle);
    chart.addXAxisLabels(xAxis);
    chart.addYAxisLabels(yAxis);
    chart.setBackgroundFill(Fills.newSolidFill(Color.BLACK));
    LinearGradientFill fill = Fills.newLinearGradientFill(0, Color.newColor("636666"), 100);
    fill.addColorAndOffset(Color.newColor("2E2B2A"), 0);
    chart.setAreaFill(fill);

  }

  @Override
  public void onFulfillDisplayObjects()
  {
    // Before the first layout pass the view has no size, so the chart request waits for
    // onSizeChanged.
    int imageWidth = image.getWidth();
    int imageHeight = image.getHeight();

    // If we have no image width and height, we need to set up a listener to be aware of the sizes
    if (imageWidth <= 0)
    {
      // We listen to any size change on the image view
      image.setOnSizeChangedListener(new SmartImageView.OnSizeChangedListener()
        {

          @Override
          public void onSizeChanged(SmartImageView imageView, int width, int height, int oldWidth, int oldHeight)
          {
            // Fires on every size change, and each change requests a new chart at the new size.
            downloadChart(width, height);
          }
        });
    }
    else
    {
      downloadChart(imageWidth, imageHeight);
    }
  }

  @Override
  public void onSynchronizeDisplayObjects()
  {

  }

  @Override
  public AppPublics.BroadcastListener getBroadcastListener()
  {
    return new AppPublics.LoadingBroadcastListener(this)
      {
        @Override
        protected void onLoading(boolean isLoading)
        { // The activity is started for the first with the loading broadcat intent
          setProgressBarIndeterminateVisibility(isLoading);
          if (isLoading == true)
          {
            // Create a customized alertDialog
            pDialog = new AlertDialog.Builder(ViewIndicatorActivity.this)
                .setView(LayoutInflater.from(ViewIndicatorActivity.this).inflate(R.layout.loading, null)).setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                  {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                      ViewIndicatorActivity.this.finish();
                    }
                  }).create();
            pDialog.show();
          }
          else
          {
            pDialog.dismiss();
          }
        }
      };
  }

  /**
   * The function which is in charge of downloading the chart
   * 
   * @param imageWidth
   *          the Image width
   * @param imageHeight
   *          the Image height
   */
  private void downloadChart(int imageWidth, int imageHeight)
  {
    // Scales both sides by the same factor so the pixel count stays under 300,000 with the aspect
    // ratio kept. 800x600 is 480,000 pixels: the ratio is about 0.79, giving 632x474, or 299,568
    // pixels. Smaller views keep their size, and the ratio is then unused.
    int idealPixelsCount = 300000;
    int currentPixelsCount = imageWidth * imageHeight;
    double ratio = Math.sqrt(idealPixelsCount / (double) currentPixelsCount);
    imageWidth = currentPixelsCount > idealPixelsCount ? (int) (ratio * imageWidth) : imageWidth;
    imageHeight = currentPixelsCount > idealPixelsCount ? (int) (ratio * imageHeight) : imageHeight;
    chart.setSize(imageWidth, imageHeight);
    AdvancedImageDownloader.getInstance().get(
        image,
        chart.toURLString(),
        new AdvancedImageDownloader.TemporaryAndNoImageSpecs(R.drawable.loading_photo_150, R.drawable.no_photo_150),
        getHandler(),
        new SmartiesApplication.CrossFadeInstructions()
          {
            @Override
            public boolean onBindImage(boolean downloaded, ImageView imageView, Bitmap bitmap, String imageUid, Object imageSpecs)
            {
              // The chart was requested at the view's own proportions, so it is stretched to fill
              // the view, unlike the centred placeholder.
              imageView.setScaleType(ImageView.ScaleType.FIT_XY);
              return super.onBindImage(downloaded, imageView, bitmap, imageUid, imageSpecs);
            }
          });
  }

}
