package com.talvovel.smarties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;

/**
 * The URLs of resized images, which the image cache keys by URL and the vendor's image service
 * answers.
 */
@RunWith(RobolectricTestRunner.class)
public final class ConstantsTest
{

  /**
   * An image of 320x240 on the stand-in server.
   */
  private static final String IMAGE_URL = "http://ngm.nationalgeographic.com/photo-contest/2009/img/nature-1-1.jpg";

  @Before
  public void setUp()
      throws Exception
  {
    SmartiesHost.setUp();
  }

  /**
   * A null image has no resized URL; each size has its own URL, which the image service answers with
   * the image scaled to fit that size.
   */
  @Test
  public void computeResizeImageUrl()
      throws Exception
  {
    assertNull(Constants.computeResizeImageUrl(null, 75, 75));
    final String small = Constants.computeResizeImageUrl(IMAGE_URL, 75, 75);
    final String large = Constants.computeResizeImageUrl(IMAGE_URL, 160, 160);
    assertEquals(false, small.equals(large));
    assertSize(small, 75, 56);
    assertSize(large, 160, 120);
  }

  /**
   * Asserts the size of the image the service answers at that URL.
   */
  private static void assertSize(String url, int width, int height)
      throws Exception
  {
    final InputStream inputStream = new URL(url).openStream();
    try
    {
      final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
      assertEquals(width, bitmap.getWidth());
      assertEquals(height, bitmap.getHeight());
    }
    finally
    {
      inputStream.close();
    }
  }

}
