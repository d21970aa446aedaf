// Stand-in for RootEncoder (com.pedro.*), which no registry serves: only the members called.
package com.pedro.library.generic

import android.content.Context
import com.pedro.common.ConnectChecker
import com.pedro.encoder.input.sources.audio.AudioSource
import com.pedro.encoder.input.sources.video.VideoSource
import com.pedro.library.base.StreamBase
import com.pedro.library.util.streamclient.StreamBaseClient

/** One platform. */
class GenericStream(context: Context, connectChecker: ConnectChecker, videoSource: VideoSource, audioSource: AudioSource) :
  StreamBase(context, videoSource, audioSource) {
  override val streamClient = StreamBaseClient(connectChecker)
  override fun clients() = listOf(streamClient)
}
