package com.talvovel.droid4me.ext.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.talvovel.droid4me.cache.Persistence;
import com.talvovel.smarties.R;
import com.talvovel.smarties.SmartiesApplication;
import com.talvovel.smarties.SmartiesHost;
import com.talvovel.smarties.service.WorldBankWs;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Images bound through the app's instructions, as its screens ask them, against the stand-in
 * server and the persistence the application configures.
 */
@RunWith(RobolectricTestRunner.class)
public final class AdvancedImageDownloaderTest
{

  /**
   * The handler of the UI thread, given as the screens give theirs.
   */
  private Handler handler;

  @Before
  public void setUp()
      throws Exception
  {
    SmartiesHost.setUp();
    handler = new Handler(Looper.getMainLooper());
  }

  /**
   * A flag, as CountriesListActivity binds it: the loading image at once, then the bitmap cross-faded
   * in; the image is kept in persistence 1, the "images" table of cache.db, which the countries
   * answer shares as the "data" table; later, with the network down, the bitmap comes from memory,
   * bound at once, and at the next start from the persistence.
   */
  @Test
  public void imageBoundThroughItsInstructions()
      throws Exception
  {
    final String countriesUrl = WorldBankWs.getInstance().backedListCountry.computeUri("ECA").url;
    final String flagUrl = WorldBankWs.getInstance().getCountries().get(0).urlFlag;
    final AdvancedImageDownloader.TemporaryAndNoImageSpecs specs = new AdvancedImageDownloader.TemporaryAndNoImageSpecs(R.drawable.no_flag, R.drawable.no_flag);
    final ImageView view = new ImageView(RuntimeEnvironment.getApplication());
    AdvancedImageDownloader.getInstance().get(view, flagUrl, specs, handler, SmartiesApplication.IMAGE_INSTRUCTIONS);
    assertEquals(R.drawable.no_flag, Shadows.shadowOf(view.getDrawable()).getCreatedFromResId());
    final Bitmap bitmap = awaitCrossFadedBitmap(view);
    assertEquals(48, bitmap.getWidth());
    assertEquals(32, bitmap.getHeight());

    assertArrayEquals(Files.readAllBytes(new File("stubs/standin/data/api.example/flags/flags_iso/48/pl.png").toPath()),
        Persistence.getInstance(1).getRawInputStream(flagUrl).readAllBytes());
    assertNull(Persistence.getInstance(0).getRawInputStream(flagUrl));
    assertNotNull(Persistence.getInstance(0).getRawInputStream(countriesUrl));
    assertNull(Persistence.getInstance(1).getRawInputStream(countriesUrl));
    final List<String> files = new ArrayList<String>(Arrays.asList(new File(Persistence.CACHE_DIRECTORY_PATHS[1]).list()));
    files.remove("cache.db-journal");
    assertEquals(Arrays.asList("cache.db"), files);

    final String proxyPort = System.getProperty("http.proxyPort");
    final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    socket.close();
    System.setProperty("http.proxyPort", Integer.toString(socket.getLocalPort()));
    try
    {
      final ImageView again = new ImageView(RuntimeEnvironment.getApplication());
      AdvancedImageDownloader.getInstance().get(again, flagUrl, specs, handler, SmartiesApplication.IMAGE_INSTRUCTIONS);
      assertSame(bitmap, ((BitmapDrawable) again.getDrawable()).getBitmap());

      final Constructor<AdvancedImageDownloader> constructor = AdvancedImageDownloader.class.getDeclaredConstructor();
      constructor.setAccessible(true);
      final ImageView restarted = new ImageView(RuntimeEnvironment.getApplication());
      constructor.newInstance().get(restarted, flagUrl, specs, handler, SmartiesApplication.IMAGE_INSTRUCTIONS);
      assertEquals(48, awaitCrossFadedBitmap(restarted).getWidth());
    }
    finally
    {
      System.setProperty("http.proxyPort", proxyPort);
    }
  }

  /**
   * A failed download, as ViewIndicatorActivity asks its chart: the loading image, then the
   * no-image of the specifications.
   */
  @Test
  public void noImageOnFailedDownload()
      throws Exception
  {
    final ImageView view = new ImageView(RuntimeEnvironment.getApplication());
    AdvancedImageDownloader.getInstance().get(view, "http://chart.apis.google.com/chart?cht=lc&chd=t:1,2",
        new AdvancedImageDownloader.TemporaryAndNoImageSpecs(R.drawable.loading_photo_150, R.drawable.no_photo_150), handler,
        new SmartiesApplication.CrossFadeInstructions());
    assertEquals(R.drawable.loading_photo_150, Shadows.shadowOf(view.getDrawable()).getCreatedFromResId());
    SmartiesHost.waitFor("the no-image", 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return Shadows.shadowOf(view.getDrawable()).getCreatedFromResId() == R.drawable.no_photo_150;
      }
    });
  }

  /**
   * Waits for the bitmap that CrossFadeInstructions fades in over the loading image.
   */
  private static Bitmap awaitCrossFadedBitmap(final ImageView view)
      throws Exception
  {
    SmartiesHost.waitFor("the bitmap", 20000, new Callable<Boolean>()
    {
      public Boolean call()
      {
        return view.getDrawable() instanceof TransitionDrawable;
      }
    });
    return ((BitmapDrawable) ((TransitionDrawable) view.getDrawable()).getDrawable(1)).getBitmap();
  }

}
