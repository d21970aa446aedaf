// Stand-in for RootEncoder (com.pedro.*), which no registry serves: only the members called.
// It speaks no RTMP: it opens a TCP socket to the URL's host and port and writes the frames it gets.
package com.pedro.library.util.streamclient

import com.pedro.common.ConnectChecker
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

/** One platform's connection, with a bounded send cache. */
class StreamBaseClient internal constructor(private val checker: ConnectChecker) {
  private val cacheSize = 200
  private val cache = ArrayBlockingQueue<ByteArray>(cacheSize)
  private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }
  private val written = AtomicLong()
  private val dropped = AtomicLong()
  @Volatile private var socket: Socket? = null
  @Volatile private var stopped = false
  private var url = ""
  private var reTries = 0

  internal val isOpen get() = socket != null

  internal fun connect(url: String) {
    this.url = url
    timer.execute(::open)
    // Once a second: the bits written in that second.
    timer.scheduleAtFixedRate({ if (isOpen) checker.onNewBitrate(written.getAndSet(0) * 8) }, 1, 1, TimeUnit.SECONDS)
  }

  /** rtmp://host[:port]/..., port 1935 when none. */
  private fun open() {
    checker.onConnectionStarted(url)
    val s = Socket()
    try {
      val u = URI(url)
      if (u.scheme != "rtmp" || u.host == null) throw IOException("Invalid URL: $url")
      s.connect(InetSocketAddress(u.host, if (u.port < 0) 1935 else u.port), 5000)
    } catch (e: Exception) {
      s.close()
      if (!stopped) checker.onConnectionFailed(e.message ?: e.toString())
      return
    }
    if (stopped) return s.close()
    cache.clear(); written.set(0); socket = s
    checker.onConnectionSuccess()
    thread(isDaemon = true, name = "send") { send(s) }
  }

  private fun send(s: Socket) {
    try {
      val out = s.getOutputStream()
      while (socket === s) {
        val frame = cache.poll(100, TimeUnit.MILLISECONDS) ?: continue
        out.write(frame); written.addAndGet(frame.size.toLong())
      }
    } catch (e: Exception) {
      if (socket !== s) return
      socket = null; s.close()
      checker.onConnectionFailed(e.message ?: e.toString())
    }
  }

  /** A video frame that finds the cache full is dropped. */
  internal fun sendVideo(frame: ByteArray) {
    if (isOpen && !cache.offer(frame)) dropped.incrementAndGet()
  }

  internal fun sendAudio(pcm: ByteArray) { if (isOpen) cache.offer(pcm) }

  internal fun stop() {
    stopped = true; timer.shutdownNow()
    val s = socket ?: return
    socket = null; s.close()
    checker.onDisconnect()
  }

  fun setReTries(reTries: Int) { this.reTries = reTries }

  /** False when no retry is left; else connects again after delay ms. */
  fun reTry(delay: Long, reason: String): Boolean {
    if (reTries <= 0) return false
    reTries--
    timer.schedule(::open, delay, TimeUnit.MILLISECONDS)
    return true
  }

  /** Congested when more than percentUsed % of the cache is in use. */
  fun hasCongestion(percentUsed: Float = 20f) = cache.size * 100f / cacheSize > percentUsed
  fun getCacheSize() = cacheSize
  fun getItemsInCache() = cache.size
  fun getDroppedVideoFrames() = dropped.get()
}
