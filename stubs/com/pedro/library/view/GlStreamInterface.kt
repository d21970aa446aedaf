// Stand-in for RootEncoder (com.pedro.*), which no registry serves: only the members called.
// The GL renderer is not rebuilt: a frame is the filters' draw() calls and one frame to each client.
package com.pedro.library.view

import android.graphics.SurfaceTexture
import com.pedro.encoder.input.gl.render.filters.BaseFilterRender
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class GlStreamInterface internal constructor(private val onFrame: () -> Unit) {
  /** What the video source draws into. */
  internal val surfaceTexture = SurfaceTexture(0)
  internal val filters = CopyOnWriteArrayList<BaseFilterRender>()
  private var render: Thread? = null

  fun addFilter(baseFilterRender: BaseFilterRender) { filters.add(baseFilterRender) }
  fun clearFilters() = filters.clear()

  /** While enabled, renders fps times a second. */
  fun setForceRender(enabled: Boolean, fps: Int) {
    render?.interrupt()
    render = if (!enabled) null else thread(isDaemon = true, name = "render") {
      try {
        while (true) { filters.forEach { it.draw() }; onFrame(); Thread.sleep(1000L / fps) }
      } catch (_: InterruptedException) {}
    }
  }

  internal fun release() { setForceRender(false, 0); surfaceTexture.release() }
}
