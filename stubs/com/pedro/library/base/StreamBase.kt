// Stand-in for RootEncoder (com.pedro.*), which no registry serves: only the members called.
// The encoder is not rebuilt: a video frame is filler of the bitrate's size, audio the PCM unchanged.
package com.pedro.library.base

import android.content.Context
import android.view.Surface
import com.pedro.encoder.input.audio.GetMicrophoneData
import com.pedro.encoder.input.sources.audio.AudioSource
import com.pedro.encoder.input.sources.video.VideoSource
import com.pedro.library.util.streamclient.StreamBaseClient
import com.pedro.library.view.GlStreamInterface

abstract class StreamBase(context: Context, private val videoSource: VideoSource, private val audioSource: AudioSource) {
  @Volatile private var videoBitrate = 0
  private var fps = 30
  val glInterface = GlStreamInterface { ByteArray(videoBitrate / 8 / fps).let { v -> clients().forEach { it.sendVideo(v) } } }
  private val microphone = GetMicrophoneData { f ->
    f.buffer.copyOfRange(f.offset, f.offset + f.size).let { pcm -> clients().forEach { it.sendAudio(pcm) } }
  }
  var isStreaming = false
    protected set
  var isOnPreview = false
    private set
  abstract val streamClient: StreamBaseClient
  internal abstract fun clients(): List<StreamBaseClient>

  /** False when the encoder can't take that size. */
  fun prepareVideo(width: Int, height: Int, bitrate: Int, fps: Int = 30, iFrameInterval: Int = 2, rotation: Int = 0): Boolean {
    videoBitrate = bitrate; this.fps = fps
    return width > 0 && height > 0 && videoSource.create(width, height, fps, rotation)
  }

  /**
   * The bitrate is ignored here, while RootEncoder's prepareAudio configures its audio encoder
   * with it.
   */
  fun prepareAudio(sampleRate: Int, isStereo: Boolean, bitrate: Int, echoCanceler: Boolean = false, noiseSuppressor: Boolean = false) =
    audioSource.create(sampleRate, isStereo, echoCanceler, noiseSuppressor)

  fun startStream(endPoint: String) { isStreaming = true; startSources(); streamClient.connect(endPoint) }

  fun stopStream() { streamClient.stop(); isStreaming = false; stopSources() }

  /**
   * surface, width and height are ignored here, while RootEncoder's StreamBase renders the preview
   * onto the given surface.
   */
  fun startPreview(surface: Surface, width: Int, height: Int) { isOnPreview = true; startSources() }

  fun stopPreview() { isOnPreview = false; stopSources() }

  fun setVideoBitrateOnFly(bitrate: Int) { videoBitrate = bitrate }

  fun release() {
    clients().forEach { it.stop() }
    isStreaming = false; isOnPreview = false; stopSources()
    glInterface.release(); videoSource.release(); audioSource.release()
  }

  protected fun startSources() {
    if (!videoSource.isRunning()) videoSource.start(glInterface.surfaceTexture)
    if (!audioSource.isRunning()) audioSource.start(microphone)
  }

  /** The sources stop once neither a stream nor the preview runs. */
  protected fun stopSources() {
    if (!isStreaming && !isOnPreview) { videoSource.stop(); audioSource.stop() }
  }
}
