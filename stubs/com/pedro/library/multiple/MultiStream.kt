// Stand-in for RootEncoder (com.pedro.*), which no registry serves: only the members called.
// Only RTMP platforms are carried.
package com.pedro.library.multiple

import android.content.Context
import com.pedro.common.ConnectChecker
import com.pedro.encoder.input.sources.audio.AudioSource
import com.pedro.encoder.input.sources.video.VideoSource
import com.pedro.library.base.StreamBase
import com.pedro.library.util.streamclient.StreamBaseClient

enum class MultiType { RTMP, RTSP, SRT, UDP }

/** Several platforms sharing one encoder. */
class MultiStream(
  context: Context, connectCheckerRtmpList: Array<ConnectChecker>?, connectCheckerRtspList: Array<ConnectChecker>?,
  connectCheckerSrtList: Array<ConnectChecker>?, connectCheckerUdpList: Array<ConnectChecker>?,
  videoSource: VideoSource, audioSource: AudioSource,
) : StreamBase(context, videoSource, audioSource) {
  private val rtmpClients = connectCheckerRtmpList.orEmpty().map { StreamBaseClient(it) }
  override val streamClient get() = rtmpClients[0]
  override fun clients() = rtmpClients

  /**
   * type is ignored here and index always picks an RTMP client, while RootEncoder's MultiStream
   * picks a client of that type.
   */
  fun getStreamClient(type: MultiType, index: Int) = rtmpClients[index]

  fun startStream(type: MultiType, index: Int, endPoint: String) {
    isStreaming = true; startSources(); rtmpClients[index].connect(endPoint)
  }

  fun stopStream(type: MultiType, index: Int) {
    rtmpClients[index].stop(); isStreaming = rtmpClients.any { it.isOpen }; stopSources()
  }
}
