// Stand-in for RootEncoder (com.pedro.*), which no registry serves: only the members called.
package com.pedro.encoder.input.audio

import com.pedro.encoder.Frame

fun interface GetMicrophoneData {
  fun inputPCMData(frame: Frame)
}
