// Stand-in for RootEncoder (com.pedro.*), which no registry serves: only the members called.
// The GL renderer is not rebuilt: these draw nothing.
package com.pedro.encoder.input.gl.render.filters.`object`

import android.graphics.Bitmap
import com.pedro.encoder.input.gl.render.filters.BaseFilterRender
import java.io.InputStream

/** Position and scale are in % of the output; they stay readable for a check. */
abstract class BaseObjectFilterRender : BaseFilterRender() {
  internal var positionX = 0f
  internal var positionY = 0f
  internal var scaleX = 0f
  internal var scaleY = 0f
  internal var opacity = 1f
  fun setPosition(x: Float, y: Float) { positionX = x; positionY = y }
  fun setScale(scaleX: Float, scaleY: Float) { this.scaleX = scaleX; this.scaleY = scaleY }
  fun setAlpha(alpha: Float) { opacity = alpha }
  override fun drawFilter() {}
}

open class ImageObjectFilterRender : BaseObjectFilterRender() {
  fun setImage(bitmap: Bitmap) {}
}

open class GifObjectFilterRender : BaseObjectFilterRender() {
  fun setGif(inputStream: InputStream) {}
}
