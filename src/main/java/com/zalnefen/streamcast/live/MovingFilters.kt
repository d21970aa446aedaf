package com.zalnefen.streamcast.live

import com.pedro.encoder.input.gl.render.filters.`object`.BaseObjectFilterRender
import com.pedro.encoder.input.gl.render.filters.`object`.GifObjectFilterRender
import com.pedro.encoder.input.gl.render.filters.`object`.ImageObjectFilterRender

/** Moves an overlay; called once for each frame drawn. */
fun interface Mover { fun move(filter: BaseObjectFilterRender) }

/** A picture overlay that animate moves before each frame. */
class MovingImageFilter(private val animate: Mover?) : ImageObjectFilterRender() {
  override fun drawFilter() { animate?.move(this); super.drawFilter() }
}

/** A GIF overlay that animate moves before each frame. */
class MovingGifFilter(private val animate: Mover?) : GifObjectFilterRender() {
  override fun drawFilter() { animate?.move(this); super.drawFilter() }
}
