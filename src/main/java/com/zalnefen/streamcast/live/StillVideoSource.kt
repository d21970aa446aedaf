/*
 * Draws a bitmap once onto a Surface over the stream's SurfaceTexture, centred, scaled to fit the
 * size stored by create, with black bars around it. With a null bitmap, start draws nothing and
 * isRunning stays false. release recycles the bitmap, so a later start draws nothing.
 */
package com.zalnefen.streamcast.live

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.view.Surface
import com.pedro.encoder.input.sources.video.VideoSource

/** A still picture, fitted into the encoder's size with its aspect ratio kept. The stream's forced
 *  rendering keeps sending the frame drawn once at start. */
class StillVideoSource(private var bitmap: Bitmap?) : VideoSource() {
  private var width = 0
  private var height = 0
  private var surface: Surface? = null

  override fun create(width: Int, height: Int, fps: Int, rotation: Int): Boolean {
    this.width = width; this.height = height
    return true
  }

  override fun start(surfaceTexture: SurfaceTexture) {
    val bmp = bitmap ?: return
    surfaceTexture.setDefaultBufferSize(width, height)
    val s = Surface(surfaceTexture)
    surface = s
    // Example: a 40x20 picture in 640x360 gives fit = min(16, 18) = 16. It is drawn 640x320, from
    // y 20 to 340.
    val fit = minOf(width.toFloat() / bmp.width, height.toFloat() / bmp.height)
    val w = bmp.width * fit
    val h = bmp.height * fit
    val canvas = s.lockCanvas(null)
    canvas.drawColor(Color.BLACK)
    canvas.drawBitmap(bmp, null, RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2), null)
    s.unlockCanvasAndPost(canvas)
  }

  override fun stop() { surface?.release(); surface = null }

  override fun release() { stop(); bitmap?.recycle(); bitmap = null }

  override fun isRunning() = surface != null
}
