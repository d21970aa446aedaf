// Stand-in for RootEncoder (com.pedro.*), which no registry serves: only the members called.
package com.pedro.library.util

/** Its own rule: under congestion a fifth lower down to a quarter of the max, else a tenth higher up to the max. */
class BitrateAdapter(private val listener: Listener) {
  fun interface Listener { fun onBitrateAdapted(bitrate: Int) }

  private var maxBitrate = 0
  private var bitrate = 0

  fun setMaxBitrate(bitrate: Int) { maxBitrate = bitrate; this.bitrate = bitrate }

  fun adaptBitrate(actualBitrate: Long, hasCongestion: Boolean) {
    bitrate = if (hasCongestion) maxOf(maxBitrate / 4, bitrate * 4 / 5) else minOf(maxBitrate, bitrate * 11 / 10)
    listener.onBitrateAdapted(bitrate)
  }
}
