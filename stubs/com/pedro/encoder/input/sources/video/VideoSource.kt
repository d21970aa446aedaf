// Stand-in for RootEncoder (com.pedro.*), which no registry serves: only the members called.
package com.pedro.encoder.input.sources.video

import android.graphics.SurfaceTexture

/** A video source draws into the SurfaceTexture that the stream starts it with. */
abstract class VideoSource {
  abstract fun create(width: Int, height: Int, fps: Int, rotation: Int): Boolean
  abstract fun start(surfaceTexture: SurfaceTexture)
  abstract fun stop()
  abstract fun release()
  abstract fun isRunning(): Boolean
}
