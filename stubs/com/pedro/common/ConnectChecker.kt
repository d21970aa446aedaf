// Stand-in for RootEncoder (com.pedro.*), which no registry serves: only the members called.
package com.pedro.common

interface ConnectChecker {
  fun onConnectionStarted(url: String)
  fun onConnectionSuccess()
  fun onConnectionFailed(reason: String)
  fun onNewBitrate(bitrate: Long)
  fun onDisconnect()
  fun onAuthError()
  fun onAuthSuccess()
}
