/*
 * Drives LiveEngine end to end under Robolectric, with local ServerSockets as platforms. It checks
 * the events sent to the sink, the status map and, by reflection, private fields, methods and the
 * stream. The stub client writes raw frames to the socket, so a test can find a file's own PCM in
 * what a Platform received. Media files are faked by registering tracks, metadata and pass-through
 * decoders with Robolectric's shadows. waitFor idles the main looper between checks, so posted
 * events reach the list.
 */
package com.zalnefen.streamcast.live

import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.os.Looper.getMainLooper
import com.pedro.encoder.input.gl.render.filters.`object`.BaseObjectFilterRender
import com.pedro.library.base.StreamBase
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import kotlin.io.path.createTempDirectory
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class LiveEngineTest {
  /** The platform's server on 127.0.0.1: keeps what it receives, or reads nothing. */
  class Platform(reading: Boolean = true) {
    /**
     * Uses a port chosen by the system and a 4096-byte receive buffer, set before bind so the
     * accepted socket gets it. A server that doesn't read fills it soon, and the sender's cache
     * then backs up.
     */
    val server = ServerSocket().apply { receiveBufferSize = 4096; bind(InetSocketAddress("127.0.0.1", 0)) }
    val url = "rtmp://127.0.0.1:${server.localPort}/live/key"
    val received = ByteArrayOutputStream()
    @Volatile var closed = false
    init {
      // Accepts one connection, and a non-reading server just holds it for 60 s. closed turns true
      // when copyTo reaches end of stream, after the engine closes the socket. Errors are
      // swallowed.
      thread(isDaemon = true) {
        runCatching {
          server.accept().use { s ->
            if (!reading) Thread.sleep(60_000)
            s.getInputStream().copyTo(received)
            closed = true
          }
        }
      }
    }
  }

  private val app = RuntimeEnvironment.getApplication()
  private val events = mutableListOf<Map<String, Any?>>()
  private val dir = createTempDirectory().toFile()
  private val png = image("png", 40, 20)

  /**
   * LiveEngine is a single object whose state outlives a test. That is why each test sets a fresh
   * sink here and stops the engine after it runs.
   */
  @Before fun setUp() { LiveEngine.sink = { events += it } }
  @After fun tearDown() = LiveEngine.stop()

  private fun image(type: String, w: Int, h: Int) =
    File(dir, "o.$type").apply { ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), type, this) }.path

  private fun settings(vararg urls: String, extra: Map<String, Any?> = emptyMap()) = mapOf(
    "mode" to "image", "imagePath" to png, "urls" to urls.toList(), "width" to 640, "height" to 360, "fps" to 30,
    "videoBitrate" to 800_000, "audioBitrate" to 64_000, "title" to "T", "names" to listOf("A"), "sourceType" to "picture",
  ) + extra

  /**
   * Polls every 20 ms until done holds, failing after the given seconds with every event seen.
   * Idling the main looper each round delivers the events posted to it.
   */
  private fun waitFor(what: String, seconds: Long = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
      shadowOf(getMainLooper()).idle()
      if (done()) return
      assertTrue("waited for $what: $events", System.currentTimeMillis() < end)
      Thread.sleep(20)
    }
  }

  /**
   * True when one single event holds every given pair.
   */
  private fun has(vararg kv: Pair<String, Any?>) = events.any { e -> kv.all { e[it.first] == it.second } }
  private fun field(name: String) = LiveEngine::class.java.getDeclaredField(name).apply { isAccessible = true }
  private fun stream() = field("stream").get(LiveEngine) as StreamBase
  private fun filters() = stream().glInterface.filters.map { it as BaseObjectFilterRender }

  /** A video file: portrait metadata, a video track and `seconds` of 44.1 kHz stereo sound. */
  private fun videoFile(seconds: Double): Pair<String, ByteArray> {
    val path = File(dir, "v.mp4").path
    // seconds × 43 samples of 4096 bytes, so 1.0 s gives 176,128 bytes. The fixed seed keeps the
    // bytes the same on every run.
    val sound = Random(7).nextBytes((seconds * 43).toInt() * 4096)   // 4096-byte samples, 23 ms each
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1080")
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1920")
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createVideoFormat("video/avc", 1080, 1920), ByteArray(9000))
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), sound)
    for (mime in listOf("video/avc", "audio/mp4a-latm"))
      // Each decoder copies input to output unchanged. The decoded PCM is therefore the track's
      // own bytes, and the test can find it byte for byte at the platform.
      ShadowMediaCodec.addDecoder(mime, ShadowMediaCodec.CodecConfig(4096, 4096) { i, o -> o.put(i) })
    return path to sound
  }

  private fun video(path: String, url: String) = settings(url,
    extra = mapOf("mode" to "video", "videoUri" to path, "loop" to false, "width" to 1280, "height" to 720))

  @Test fun pictureLiveToOnePlatformThenStop() {
    val p = Platform()
    assertEquals(null, LiveEngine.start(app, settings(p.url)))
    waitFor("live") { has("event" to "conn", "index" to 0, "state" to "live") && p.received.size() > 0 }
    assertEquals("connecting", events.first { it["event"] == "conn" }["state"])
    assertTrue(has("event" to "info", "message" to "Encoder 640x360 30fps 800k + 64k"))
    val s = LiveEngine.status()
    assertEquals(listOf(true, "T", listOf("A"), "picture"), listOf(s["active"], s["title"], s["names"], s["sourceType"]))
    LiveEngine.stop()
    assertEquals(false, LiveEngine.status()["active"])
    shadowOf(getMainLooper()).idle()
    events.clear()
    waitFor("socket closed") { p.closed }
    // Waits 300 ms more, then idles, to show that no conn event at all follows stop.
    Thread.sleep(300)
    shadowOf(getMainLooper()).idle()
    assertTrue(events.none { it["event"] == "conn" })
  }

  @Test fun twoPlatformsShareOneEncoderAndAdaptMultiFollowsItsRule() {
    val p = listOf(Platform(), Platform())
    assertEquals(null, LiveEngine.start(app, settings(p[0].url, p[1].url, extra = mapOf("videoBitrate" to 4_000_000))))
    waitFor("both live") { (0..1).all { has("event" to "conn", "index" to it, "state" to "live") && p[it].received.size() > 0 } }
    val adapt = LiveEngine::class.java.getDeclaredMethod("adaptMulti", Boolean::class.java).apply { isAccessible = true }
    val bitrate = field("multiBitrate")
    // Each congested call takes a fifth off: 4,000,000 → 3,200,000 → … → 1,310,720 → 1,048,576.
    // The next value, 838,861, is held at 1,000,000, a quarter of the start.
    bitrate.setInt(LiveEngine, 4_000_000)
    val lowered = (1..8).map { adapt.invoke(LiveEngine, true); bitrate.getInt(LiveEngine) }
    assertEquals(listOf(3_200_000, 2_560_000, 2_048_000, 1_638_400, 1_310_720, 1_048_576, 1_000_000, 1_000_000), lowered)
    // With lastRaise reset, two uncongested calls are expected to raise only once, by a tenth:
    // 1,000,000 → 1,100,000.
    field("lastRaise").setLong(LiveEngine, 0L)
    adapt.invoke(LiveEngine, false); adapt.invoke(LiveEngine, false)
    assertEquals(1_100_000, bitrate.getInt(LiveEngine))
  }

  @Test fun bitrateReportsShowCongestionAndLowerTheSharedEncoder() {
    // The second platform never reads, so it is expected to report congestion. The shared encoder
    // then drops from 16,000,000 but stays at or above a quarter of it.
    val p = listOf(Platform(), Platform(reading = false))
    LiveEngine.start(app, settings(p[0].url, p[1].url, extra = mapOf("videoBitrate" to 16_000_000)))
    waitFor("congestion", 20) { has("event" to "bitrate", "index" to 1, "congestion" to true) }
    assertTrue(events.any { it["event"] == "bitrate" && it["bps"] as Long > 0 })
    assertTrue(field("multiBitrate").getInt(LiveEngine) in 4_000_000 until 16_000_000)
  }

  @Test fun failedConnectionIsRetriedEvery5sUntilStopped() {
    // Binds and closes a socket to get a free port with no listener, so each connect is refused.
    val port = ServerSocket(0).use { it.localPort }
    LiveEngine.start(app, settings("rtmp://127.0.0.1:$port/live/key"))
    waitFor("a retry", 8) { events.count { it["state"] == "reconnecting" && it["reason"] != null } == 2 }
    LiveEngine.stop()
    events.clear()
    // Sleeps past one more 5 s retry period. stop must have cancelled the pending retry, so no
    // event may arrive.
    Thread.sleep(5500)
    shadowOf(getMainLooper()).idle()
    assertEquals(listOf<Any>(), events)
  }

  @Test fun timeLimitEndsTheLive() {
    LiveEngine.start(app, settings(Platform().url, extra = mapOf("maxSeconds" to 1)))
    // idleFor moves the main looper's clock on by 1 s, so a limit posted there fires without a
    // real wait.
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertTrue(has("event" to "limit"))
    assertEquals(false, LiveEngine.status()["active"])
  }

  @Test fun previewFollowsTheEncoderSizeAndTheAttachedTexture() {
    // encW is cleared because earlier tests leave it set. With it at 0, previewSize is expected to
    // give 1280x720.
    field("encW").setInt(LiveEngine, 0)
    assertEquals(1280 to 720, LiveEngine.previewSize())
    LiveEngine.attachPreview(SurfaceTexture(0))
    LiveEngine.start(app, settings(Platform().url))
    assertEquals(640 to 360, LiveEngine.previewSize())
    assertTrue(stream().isOnPreview)
    LiveEngine.detachPreview()
    assertTrue(!stream().isOnPreview)
    LiveEngine.attachPreview(SurfaceTexture(0))
    assertTrue(stream().isOnPreview)
  }

  @Test fun startErrorsReturnTheMessage() {
    val base = settings("rtmp://127.0.0.1/x")
    assertNotNull(LiveEngine.start(app, base - "urls"))
    // Otherwise Robolectric would decode even a missing file into a bitmap, and the picture error
    // would never show.
    ShadowBitmapFactory.setAllowInvalidImageData(false)   // as on a phone
    assertEquals("Could not open the picture.", LiveEngine.start(app, base + ("imagePath" to "/none.png")))
    // Width 0 makes the stub's prepareVideo return false, which start is expected to turn into
    // this message.
    assertEquals("This phone cannot encode 0x360 video. Choose a lower quality.", LiveEngine.start(app, base + ("width" to 0)))
    assertEquals(false, LiveEngine.status()["active"])
  }

  @Test fun overlaysArePlacedMovedAndReplaced() {
    val corner = mapOf("path" to png, "position" to "grid", "size" to 0.2, "opacity" to 0.0, "ax" to 1, "ay" to 1)
    val scroll = mapOf("path" to image("gif", 20, 20), "position" to "scroll", "size" to 0.25, "opacity" to 1, "fy" to 0.5, "speed" to 0.5)
    // The third overlay lacks ax and is expected to be refused with an info event, which leaves
    // two filters.
    LiveEngine.start(app, settings(Platform().url, extra = mapOf("overlays" to listOf(corner, scroll, corner - "ax"))))
    waitFor("info") { events.any { (it["message"] as String?)?.startsWith("An overlay could not be added: ") == true } }
    val (c, s) = filters()
    assertTrue(c is MovingImageFilter && s is MovingGifFilter && filters().size == 2)
    // 20% wide on 640x360 is 128x64 px: 2.5% (16 px) from the right, 16 px from the bottom.
    assertEquals(listOf(77.5f, 77.78f, 20f, 17.78f, 0.05f), listOf(c.positionX, c.positionY, c.scaleX, c.scaleY, c.opacity).map { Math.round(it * 100) / 100f })
    val x = s.positionX
    // The scroll mover runs on every drawn frame, so after 200 ms the GIF must have moved left.
    Thread.sleep(200)
    assertTrue(s.positionX < x)
    LiveEngine.updateOverlays(listOf(corner))
    // updateOverlays is expected to build new filters rather than keep the old ones.
    assertTrue(filters().single() !== c)
  }

  @Test fun videoFileLiveCarriesTheFileSoundAtTheSourceAspect() {
    val (path, sound) = videoFile(1.0)
    val p = Platform()
    assertEquals(null, LiveEngine.start(app, video(path, p.url)))
    shadowOf(getMainLooper()).idle()
    // The portrait 1080x1920 file is expected to turn the 1280x720 setting into 720x1280.
    assertTrue(has("event" to "info", "message" to "Encoder 720x1280 30fps 800k + 64k"))
    // Takes the last 4096 bytes of sound as ISO-8859-1, which maps each byte to one char. contains
    // therefore matches the bytes exactly.
    val tail = String(sound.copyOfRange(sound.size - 4096, sound.size), Charsets.ISO_8859_1)
    waitFor("the sound's end") { String(p.received.toByteArray(), Charsets.ISO_8859_1).contains(tail) }
  }

  @Test fun monitorPlaysTheSoundOnlyWhileOn() {
    var heard = 0
    // Counts every byte written to any AudioTrack, which here is only the monitor's speaker.
    ShadowAudioTrack.addAudioDataListener { _, data, _ -> heard += data.size }
    LiveEngine.start(app, video(videoFile(3.0).first, Platform().url))
    Thread.sleep(300)
    assertEquals(0, heard)
    LiveEngine.setMonitor(true)
    waitFor("sound") { heard > 0 }
    LiveEngine.setMonitor(false)
    // Gives a write already under way time to finish before the count is fixed.
    Thread.sleep(100)
    val before = heard
    Thread.sleep(300)
    assertEquals(before, heard)
  }

  @Test fun mediaEndsWithoutLoopAndReportsAFileThatCannotBeOpened() {
    LiveEngine.start(app, video(videoFile(0.2).first, Platform().url))
    waitFor("ended") { has("event" to "media", "status" to "ended") }
    assertTrue(has("event" to "media", "status" to "playing"))
    LiveEngine.start(app, video("/none.mp4", Platform().url))
    // The shadow extractor opens the unknown path with no tracks. The error is therefore the one
    // play raises when no video track is found.
    waitFor("error") { has("event" to "media", "status" to "error: No video in /none.mp4") }
  }
}
