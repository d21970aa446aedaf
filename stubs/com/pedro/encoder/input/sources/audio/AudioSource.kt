// Stand-in for RootEncoder (com.pedro.*), which no registry serves: only the members called.
package com.pedro.encoder.input.sources.audio

import com.pedro.encoder.input.audio.GetMicrophoneData

/** An audio source hands its PCM to the GetMicrophoneData that the stream starts it with. */
abstract class AudioSource {
  abstract fun create(sampleRate: Int, isStereo: Boolean, echoCanceler: Boolean, noiseSuppressor: Boolean): Boolean
  abstract fun start(getMicrophoneData: GetMicrophoneData)
  abstract fun stop()
  abstract fun release()
  abstract fun isRunning(): Boolean
}
