/*
 * Runs a picture live under Robolectric for about four seconds and prints each LiveEngine event,
 * plus the status before and after stop. The system properties picture and url can set the picture
 * and RTMP URL. Without them it uses a blank 320x180 PNG and a server on local port 1935.
 */
package com.zalnefen.streamcast.live

import android.os.Looper.getMainLooper
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The caller's part: a picture live for a few seconds (see README). */
@RunWith(RobolectricTestRunner::class)
class LiveExample {
  @Test fun run() {
    val picture = System.getProperty("picture") ?: File.createTempFile("picture", ".png")
      .also { ImageIO.write(BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB), "png", it) }.path
    val url = System.getProperty("url") ?: "rtmp://127.0.0.1:1935/live/key"
    LiveEngine.sink = { println("event: $it") }
    println("start: " + LiveEngine.start(RuntimeEnvironment.getApplication(), mapOf(
      "mode" to "image", "imagePath" to picture, "urls" to listOf(url), "width" to 1280, "height" to 720,
      "fps" to 30, "videoBitrate" to 2_500_000, "audioBitrate" to 128_000,
    )))
    // Idling the main looper every 100 ms lets events posted to it reach the sink.
    repeat(40) { Thread.sleep(100); shadowOf(getMainLooper()).idle() }
    println("status: " + LiveEngine.status())
    LiveEngine.stop()
    shadowOf(getMainLooper()).idle()
    println("status: " + LiveEngine.status())
  }
}
