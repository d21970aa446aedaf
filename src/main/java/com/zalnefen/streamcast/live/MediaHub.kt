/*
 * Decodes a media file in real time, with one background thread per track, and hands the result to
 * the stream. Pictures go straight onto the Surface that HubVideoSource publishes, and 16-bit PCM
 * goes through the pcmOut callback that HubAudioSource installs. start builds up to two jobs, and
 * each job runs play on its own thread. play paces its output by presentation time or by how much
 * PCM it has handed on, restarts at the file's start when looping, and reports through onStatus.
 * The shared counter in left lets only the last player to finish report "ended".
 */
package com.zalnefen.streamcast.live

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.view.Surface
import com.pedro.encoder.Frame
import com.pedro.encoder.input.audio.GetMicrophoneData
import com.pedro.encoder.input.sources.audio.AudioSource
import com.pedro.encoder.input.sources.video.VideoSource
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * Plays a video file's picture and sound, or a sound alone, in real time. The sound comes from
 * audioUri when given, else from the video file's own audio track, if it has one.
 * onStatus words: "playing", "looping", "ended", "error: <reason>".
 */
class MediaHub(
  private val context: Context, private val videoUri: String?, private val audioUri: String?,
  private val loop: Boolean, private val onStatus: (String) -> Unit,
) {
  /** While true the sound also plays on the phone. */
  @Volatile var monitor = false
  /** The decoded picture goes here; set by HubVideoSource. */
  @Volatile internal var surface: Surface? = null
  /** The decoded 16-bit PCM goes here; set by HubAudioSource. */
  @Volatile internal var pcmOut: ((ByteArray) -> Unit)? = null
  @Volatile private var running = false
  private val players = mutableListOf<Thread>()
  /**
   * Players not yet finished. Each play decrements it in finally, and the one that brings it to 0
   * may report "ended".
   */
  private val left = AtomicInteger()
  val hasMedia get() = videoUri != null || audioUri != null

  fun start() {
    running = true
    // Example: videoUri "v.mp4" with no audioUri gives a required video job and an optional audio
    // job on the same file. audioUri alone gives one required audio job. Both give two required
    // jobs on two files.
    val jobs = listOfNotNull(videoUri?.let { Triple(it, "video/", false) },
      (audioUri ?: videoUri)?.let { Triple(it, "audio/", audioUri == null) })
    // Set before any thread starts, so a player that ends at once can't reach 0 while another is
    // still to come.
    left.set(jobs.size)
    onStatus("playing")
    jobs.forEachIndexed { i, (uri, kind, optional) ->
      players += thread(isDaemon = true, name = "hub-$kind") { play(uri, kind, optional, i == 0) }
    }
  }

  /** Ends the decoding; each player releases its codec, extractor and AudioTrack. */
  fun stop() {
    running = false
    // The interrupt breaks a player out of Thread.sleep, and play's catch stays silent because
    // running is already false. Each join waits at most 1 s.
    players.forEach { it.interrupt(); it.join(1000) }
    players.clear()
  }

  private fun play(uri: String, kind: String, optional: Boolean, reportsLoop: Boolean) {
    val extractor = MediaExtractor()
    var codec: MediaCodec? = null
    var speaker: AudioTrack? = null
    try {
      if (uri.startsWith("content:")) extractor.setDataSource(context, Uri.parse(uri), null)
      else extractor.setDataSource(uri)
      // A missing optional track returns at once, and finally still counts that player as done. A
      // missing required track raises "No video in …" or "No audio in …".
      val track = (0 until extractor.trackCount)
        .firstOrNull { extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)!!.startsWith(kind) }
        ?: if (optional) return else throw IOException("No ${kind.dropLast(1)} in $uri")
      extractor.selectTrack(track)
      val format = extractor.getTrackFormat(track)
      val video = kind == "video/"
      val rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE, 0)
      val channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT, 0)
      // A video decoder must be configured with its output Surface, so the player polls every 10
      // ms until HubVideoSource.start publishes one. stop's interrupt ends this wait.
      while (video && surface == null) Thread.sleep(10)
      codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
      codec.configure(format, if (video) surface else null, null, 0)
      codec.start()
      val info = MediaCodec.BufferInfo()
      var inputDone = false
      var t0 = System.nanoTime()
      var pcmUs = 0L   // the sound's clock: how long the PCM handed on so far plays
      while (running) {
        if (!inputDone) {
          val i = codec.dequeueInputBuffer(10_000)
          if (i >= 0) {
            val n = extractor.readSampleData(codec.getInputBuffer(i)!!, 0)
            inputDone = n < 0
            if (inputDone) codec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            else { codec.queueInputBuffer(i, 0, n, extractor.sampleTime, 0); extractor.advance() }
          }
        }
        val o = codec.dequeueOutputBuffer(info, 10_000)
        if (o < 0) continue
        // Waits for the presentation time.
        val due = (if (video) info.presentationTimeUs else pcmUs) / 1000 - (System.nanoTime() - t0) / 1_000_000
        if (due > 0) Thread.sleep(due)
        if (!video && info.size > 0) {
          val buffer = codec.getOutputBuffer(o)!!
          // The bytes are copied out because the buffer goes back to the codec at
          // releaseOutputBuffer.
          val pcm = ByteArray(info.size).also { buffer.position(info.offset); buffer.get(it) }
          pcmUs += info.size * 1_000_000L / (rate * channels * 2)
          pcmOut?.invoke(pcm)
          if (monitor) {
            // Made the first time monitor is on and kept afterwards. With monitor off it simply
            // gets no writes. Its buffer of rate × channels bytes holds half a second of 16-bit
            // sound: 88,200 bytes at 44.1 kHz stereo.
            if (speaker == null) speaker = AudioTrack(AudioManager.STREAM_MUSIC, rate,
              if (channels == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO,
              AudioFormat.ENCODING_PCM_16BIT, rate * channels, AudioTrack.MODE_STREAM).apply { play() }
            speaker.write(pcm, 0, pcm.size)
          }
        }
        // true renders a video frame onto the Surface; an audio buffer is just returned.
        codec.releaseOutputBuffer(o, video)
        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM == 0) continue
        if (!loop) break
        if (reportsLoop) onStatus("looping")
        // Seeks to the start and drops buffers still inside the codec. It then restarts both
        // clocks, so pacing counts from now.
        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
        codec.flush()
        inputDone = false; t0 = System.nanoTime(); pcmUs = 0
      }
    } catch (e: Exception) {
      if (running) onStatus("error: ${e.message}")
    } finally {
      runCatching { codec?.stop() }
      codec?.release(); extractor.release(); speaker?.release()
      // Only the last player to finish reports "ended", and only if the hub was not stopped.
      if (left.decrementAndGet() == 0 && running) onStatus("ended")
    }
  }
}

/** The hub's picture: a Surface over the SurfaceTexture that the stream starts it with. */
class HubVideoSource(private val hub: MediaHub) : VideoSource() {
  private var width = 0
  private var height = 0

  override fun create(width: Int, height: Int, fps: Int, rotation: Int): Boolean {
    this.width = width; this.height = height
    return true
  }

  override fun start(surfaceTexture: SurfaceTexture) {
    surfaceTexture.setDefaultBufferSize(width, height)
    // Publishing the Surface releases the video player's wait in play.
    hub.surface = Surface(surfaceTexture)
  }

  override fun stop() { hub.surface?.release(); hub.surface = null }

  override fun release() = stop()

  override fun isRunning() = hub.surface != null
}

/** The hub's sound; without a hub, silence of the created format in real time. */
class HubAudioSource(private val hub: MediaHub?) : AudioSource() {
  private var bytesPerSecond = 0
  @Volatile private var running = false
  private var silence: Thread? = null

  override fun create(sampleRate: Int, isStereo: Boolean, echoCanceler: Boolean, noiseSuppressor: Boolean): Boolean {
    // 16-bit PCM takes 4 bytes a frame in stereo and 2 in mono, so 44,100 Hz stereo gives 176,400
    // bytes a second.
    bytesPerSecond = sampleRate * (if (isStereo) 4 else 2)
    return true
  }

  override fun start(getMicrophoneData: GetMicrophoneData) {
    running = true
    val send = { pcm: ByteArray -> getMicrophoneData.inputPCMData(Frame(pcm, 0, pcm.size, System.nanoTime() / 1000)) }
    // With a hub, the players push PCM through pcmOut, so no thread is started here.
    if (hub != null) { hub.pcmOut = send; return }
    silence = thread(isDaemon = true, name = "silence") {
      // At 176,400 bytes a second this is 3,528 zero bytes.
      val chunk = ByteArray(bytesPerSecond / 50)   // 20 ms
      val t0 = System.nanoTime()
      var sent = 0L
      try {
        // After n chunks it sleeps until n × 20 ms past t0, so delays in sending don't add up. A
        // late loop sleeps 0 and catches up.
        while (running) {
          send(chunk); sent++
          Thread.sleep(maxOf(0L, sent * 20 - (System.nanoTime() - t0) / 1_000_000))
        }
      } catch (_: InterruptedException) {}
    }
  }

  /**
   * Clearing pcmOut makes the hub's players drop their PCM, and the interrupt ends the silence
   * thread's sleep.
   */
  override fun stop() { running = false; hub?.pcmOut = null; silence?.interrupt(); silence = null }

  override fun release() = stop()

  override fun isRunning() = running
}
