package com.zalnefen.streamcast.live

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface

import com.pedro.common.ConnectChecker
import com.pedro.encoder.input.gl.render.filters.`object`.BaseObjectFilterRender
import com.pedro.encoder.input.sources.video.VideoSource
import com.pedro.library.base.StreamBase
import com.pedro.library.generic.GenericStream
import com.pedro.library.multiple.MultiStream
import com.pedro.library.multiple.MultiType
import com.pedro.library.util.BitrateAdapter
import com.pedro.library.util.streamclient.StreamBaseClient

import java.io.FileInputStream

/**
 * The live engine (process-wide singleton).
 *
 * One platform is a GenericStream; several platforms are a MultiStream that shares one encoder.
 */
object LiveEngine {

  var sink: ((Map<String, Any?>) -> Unit)? = null
  private val main = Handler(Looper.getMainLooper())

  /** `stream` is a StreamBase (GenericStream = one platform, MultiStream = many). */
  private var stream: StreamBase? = null
  private var urls = listOf<String>()
  private val timers = mutableListOf<Runnable>()
  private var startedAt = 0L
  private var title = ""
  private var names = listOf<String>()
  private var sourceType = ""
  /** Set by stop(); failed connections are then no longer retried. */
  internal var userStopped = true
  private var adapter: BitrateAdapter? = null       // 1 platform
  private var multiBitrate = 0                      // MULTI: current bitrate, bps
  private var maxVideoBitrate = 0                   // ceiling, bps
  private var lastRaise = 0L
  private var encW = 0
  private var encH = 0
  private var hub: MediaHub? = null
  private var previewTexture: SurfaceTexture? = null
  private var previewSurface: Surface? = null

  /** MULTISTREAM bitrate regulation — under congestion LOWER, otherwise raise. */
  private fun adaptMulti(congestion: Boolean) {
    val s = stream ?: return
    val now = System.currentTimeMillis()
    val next = if (congestion) {
      // Under congestion the bitrate drops by 20% but never below a quarter of the ceiling. For
      // example, 4,000,000 becomes 3,200,000, with a floor of 1,000,000.
      val lowered = (multiBitrate * 0.8).toInt()
      val floor = maxVideoBitrate / 4
      if (lowered < floor) floor else lowered
    } else {
      // Returns without touching multiBitrate, so an early raise is dropped rather than deferred.
      if (now - lastRaise <= 5000) return   // at most one raise every 5 s
      lastRaise = now
      // A raise adds 10% up to the ceiling. For example, 1,000,000 becomes 1,100,000.
      val raised = (multiBitrate * 1.1).toInt()
      if (raised > maxVideoBitrate) maxVideoBitrate else raised
    }
    if (next != multiBitrate) {
      multiBitrate = next
      runCatching { s.setVideoBitrateOnFly(next) }
    }
  }

  // ─── Connection (StreamBaseClient) ──────────────────────────────────────────────────
  private fun client(i: Int): StreamBaseClient? = runCatching {
    val s = stream
    if (s is MultiStream) s.getStreamClient(MultiType.RTMP, i) else s?.streamClient
  }.getOrNull()

  private fun clients(): List<StreamBaseClient> {
    val s = stream ?: return emptyList()
    return if (s is MultiStream) urls.indices.map { s.getStreamClient(MultiType.RTMP, it) }
    else listOf(s.streamClient)
  }

  private fun checker(i: Int) = object : ConnectChecker {
    override fun onConnectionStarted(url: String) {
      emit("event" to "conn", "index" to i, "state" to "connecting")
    }
    override fun onConnectionSuccess() {
      emit("event" to "conn", "index" to i, "state" to "live")
    }
    override fun onConnectionFailed(reason: String) {
      // retry after 5 s unless the user stopped the stream
      val c = client(i)
      if (!userStopped && c != null && c.reTry(5000, reason)) {
        emit("event" to "conn", "index" to i, "state" to "reconnecting", "reason" to reason)
      } else {
        emit("event" to "conn", "index" to i, "state" to "failed", "reason" to reason)
      }
    }
    override fun onDisconnect() {
      // Only reported while the user has not stopped the stream.
      if (!userStopped) emit("event" to "conn", "index" to i,
        "state" to "reconnecting", "reason" to "disconnected")
    }
    override fun onAuthError() {
      emit("event" to "conn", "index" to i, "state" to "failed",
        "reason" to "The platform rejected the stream key")
    }
    override fun onAuthSuccess() {}
    override fun onNewBitrate(bitrate: Long) {
      val c = client(i) ?: return
      val congestion = runCatching { c.hasCongestion() }.getOrDefault(false)
      // adapter is non-null only with one platform, where index 0 is the only client.
      if (i == 0) adapter?.adaptBitrate(bitrate, congestion)  // 1 platform
      // This runs for every platform's report, so any single congested client lowers the shared
      // encoder, while raises share one 5 s throttle.
      if (stream is MultiStream) adaptMulti(congestion)       // many platforms
      // share of the send cache in use
      val queue = runCatching {
        val cache = c.getCacheSize()
        // A cache size of 0 yields 0 instead of dividing by zero. For example, 30 items in a
        // 60-item cache gives 0.5.
        if (cache > 0) c.getItemsInCache().toFloat() / cache else 0f
      }.getOrDefault(0f)
      val dropped = runCatching { c.getDroppedVideoFrames() }.getOrDefault(0L)
      emit("event" to "bitrate", "index" to i, "bps" to bitrate,
        "queue" to queue.toDouble(), "congestion" to congestion, "dropped" to dropped)
    }
  }

  // ─── Audio/video source ───────────────────────────────────────────────────
  /** Reports a media status change of the hub. */
  internal fun onMedia(status: String) { emit("event" to "media", "status" to status) }
  /** Source video size (width to height) with rotation applied; 0 to 0 if unknown. */
  private fun sourceSize(uri: String, args: Map<String, Any?>): Pair<Int, Int> {
    // A size passed by the caller wins.
    val sw = (args["srcWidth"] as Number?)?.toInt() ?: 0
    val sh = (args["srcHeight"] as Number?)?.toInt() ?: 0
    if (sw > 0 && sh > 0) return sw to sh
    // Strings without "/" skip the metadata lookup. The requested size is then kept.
    if (!uri.contains("/")) return 0 to 0
    // Otherwise read it from the file's metadata.
    val r = MediaMetadataRetriever()
    return try {
      r.setDataSource(uri)
      val w = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: 0
      val h = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: 0
      when (r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.toInt() ?: 0) {
        90, 270 -> h to w
        else -> w to h
      }
    } catch (_: Exception) { 0 to 0 } finally { runCatching { r.release() } }
  }
  /** Rounds to the nearest multiple of 16, at least 16. */
  private fun even16(n: Int) = maxOf(16, ((n + 8) / 16) * 16)

  // ─── Start ──────────────────────────────────────────────────────────────────
  /** null = started; otherwise an error message for the user. */
  fun start(context: Context, a: Map<String, Any?>): String? {
    // stop() sets userStopped to true, so it must run before userStopped is cleared below.
    stop()   // a new start replaces the previous session
    val app = context.applicationContext
    userStopped = false
    return try {
      // A missing or mistyped required key throws here. The catch below stops everything and
      // returns the message.
      @Suppress("UNCHECKED_CAST") urls = a["urls"] as List<String>
      // This local shadows the sourceType property. The value reported by status() is set later
      // from "sourceType", not "mode".
      val sourceType = a["mode"] as String
      var w = (a["width"] as Number).toInt()
      var h = (a["height"] as Number).toInt()
      val fps = (a["fps"] as Number).toInt()
      val video = (a["videoBitrate"] as Number).toInt()
      val audio = (a["audioBitrate"] as Number).toInt()
      val loop = a["loop"] as Boolean? ?: true
      val keyframeSec = (a["keyFrameSeconds"] as Number?)?.toInt() ?: 2
      maxVideoBitrate = video
      val audioUri = a["audioUri"] as String?

      val videoSource: VideoSource = if (sourceType == "image") {
        val bmp: Bitmap = BitmapFactory.decodeFile(a["imagePath"] as String)
          ?: return "Could not open the picture."
        hub = MediaHub(app, null, audioUri, true, { onMedia(it) })  // audio-only
        // Without audio media the hub is dropped, and the audio source receives null.
        if (!hub!!.hasMedia) hub = null
        StillVideoSource(bmp)
      } else {
        val uri = a["videoUri"] as String
        // The encoder keeps the source's aspect ratio, fitted into the requested size
        // (turned for portrait sources).
        val (sw, sh) = sourceSize(uri, a)
        if (sw > 0 && sh > 0) {
          val portrait = sh > sw
          val tw = if (portrait) h else w
          val th = if (portrait) w else h
          // Fits the source inside the requested box without changing its aspect ratio. For
          // example, a 1080x1920 source with 1280x720 requested gives tw=720, th=1280 and
          // fit=0.667, so the encoder runs at 720x1280.
          val fit = minOf(tw.toFloat() / sw, th.toFloat() / sh)
          w = even16((sw * fit).toInt())
          h = even16((sh * fit).toInt())
        }
        hub = MediaHub(app, uri, audioUri, loop, { onMedia(it) })
        HubVideoSource(hub!!)
      }
      val audioSource = HubAudioSource(hub)

      val s = if (urls.size == 1) {
        GenericStream(app, checker(0), videoSource, audioSource)
      } else {
        MultiStream(
          app, urls.indices.map { checker(it) }.toTypedArray(), null, null, null,
          videoSource, audioSource,
        )
      }
      val okV = s.prepareVideo(w, h, video, fps, keyframeSec)
      val okA = s.prepareAudio(44100, true, audio)
      if (!okV || !okA) {
        // stream is not assigned yet, so stop() could not release these. They are released here
        // instead.
        s.release(); hub?.stop(); hub = null
        return "This phone cannot encode ${w}x${h} video. Choose a lower quality."
      }
      // Render at the target fps even when the source delivers no new frame.
      s.glInterface.setForceRender(true, fps)
      // Must come before addOverlays and clients(), which read the stream property. The connection
      // callbacks also find their client through it.
      stream = s
      encW = w; encH = h
      multiBitrate = video
      addOverlays(s, a["overlays"], w, h)
      // Sets the retry budget before the first connection, so reTry in onConnectionFailed has
      // retries available.
      clients().forEach { it.setReTries(1000) }
      if (urls.size == 1) {
        adapter = BitrateAdapter { bitrate ->
          stream?.setVideoBitrateOnFly(bitrate.coerceIn(video / 4, video))
        }.apply { setMaxBitrate(video) }
      }
      hub?.start()
      emit("event" to "info", "message" to "Encoder ${w}x${h} ${fps}fps ${video / 1000}k + ${audio / 1000}k")
      if (s is MultiStream) urls.forEachIndexed { i, u -> s.startStream(MultiType.RTMP, i, u) }
      else s.startStream(urls[0])
      // startedAt is set only after startStream. status() reports active only once both stream and
      // startedAt are set.
      startedAt = System.currentTimeMillis()
      title = a["title"] as String? ?: ""
      @Suppress("UNCHECKED_CAST") names = a["names"] as List<String>? ?: emptyList()
      this.sourceType = a["sourceType"] as String? ?: ""
      startPreviewOn(s)   // if a preview texture is already attached
      val maxSeconds = (a["maxSeconds"] as Number?)?.toLong() ?: 0L
      if (maxSeconds > 0) {
        // The limit fires on the main looper. Its stop() also removes this timer.
        val r = Runnable { emit("event" to "limit"); stop() }
        timers.add(r); main.postDelayed(r, maxSeconds * 1000)
      }
      null
    } catch (e: Exception) {
      Log.e("LiveEngine", "start", e)
      stop()
      e.message ?: "Cannot start the live"
    }
  }

  fun status(): Map<String, Any?> {
    val active = stream != null && startedAt > 0
    return mapOf("active" to active, "startedAt" to startedAt,
      "title" to title, "names" to names, "sourceType" to sourceType)
  }

  fun stop() {
    // Set first, so connection callbacks raised while stopping neither retry nor report
    // reconnecting.
    userStopped = true
    timers.forEach { main.removeCallbacks(it) }; timers.clear()
    val s = stream
    // Fields are cleared before the stream is torn down. Callbacks then find no client, so
    // onNewBitrate returns and onConnectionFailed reports failed.
    stream = null; adapter = null; startedAt = 0L
    s?.let {
      // Each step is wrapped separately so that a failure in one does not skip release().
      runCatching { if (it.isOnPreview) it.stopPreview() }
      runCatching {
        // urls still holds the ended session's list, because it is only replaced by start().
        if (it is MultiStream) urls.indices.forEach { i -> it.stopStream(MultiType.RTMP, i) }
        else if (it.isStreaming) it.stopStream()
      }
      runCatching { it.release() }
    }
    hub?.stop(); hub = null
  }

  // ─── Preview ────
  /** Size of the last encoder setup; 1280x720 if there was none. */
  fun previewSize(): Pair<Int, Int> =
    if (encW > 0 && encH > 0) encW to encH else 1280 to 720

  fun setMonitor(on: Boolean) { hub?.monitor = on }

  /** Shows the encoder output on the attached preview texture, if any;
   *  the previous preview surface is released. */
  private fun startPreviewOn(s: StreamBase) {
    val st = previewTexture ?: return
    val (w, h) = previewSize()
    runCatching {
      if (s.isOnPreview) s.stopPreview()
      // The texture buffer matches the encoder size so the preview is not rescaled.
      st.setDefaultBufferSize(w, h)
      previewSurface?.release()
      val surface = Surface(st)
      previewSurface = surface
      s.startPreview(surface, w, h)
    }.onFailure { Log.w("LiveEngine", "preview", it) }
  }

  /** Attaches the screen's texture and starts the preview if a stream is running. */
  fun attachPreview(texture: SurfaceTexture) {
    detachPreview()
    previewTexture = texture
    stream?.let { startPreviewOn(it) }
  }

  /** Stops the preview; the old surface is released 500 ms later. */
  fun detachPreview() {
    runCatching { stream?.let { if (it.isOnPreview) it.stopPreview() } }
    previewSurface?.let { s ->
      main.postDelayed({ s.release() }, 500)
    }
    previewSurface = null
    previewTexture = null
  }

  /** Replaces all overlays of the running stream. */
  fun updateOverlays(overlays: Any?) {
    val s = stream ?: return
    s.glInterface.clearFilters()
    addOverlays(s, overlays, encW, encH)
  }

  /** Image/GIF overlays: one GlInterface filter per entry. Positions and sizes are
   *  in % of the output (vw x vh). */
  private fun addOverlays(s: StreamBase, overlays: Any?, vw: Int, vh: Int) {
    // 0 = margin from the start edge, 1 = margin from the end edge, otherwise a share of the free space.
    fun gridX(margin: Float, size: Float, frac: Float): Float {
      // For example, with size 20 and margin 2.5, frac 0 gives 2.5, frac 1 gives 77.5, and frac
      // 0.5 gives 40, which centres the overlay.
      if (frac == 0f) return margin
      val free = 100f - size
      if (frac == 1f) return free - margin
      return free * frac
    }
    fun gridY(margin: Float, size: Float, frac: Float): Float {
      if (frac == 0f) return margin
      val free = 100f - size
      if (frac == 1f) return free - margin
      return free * frac
    }
    // Rounds a % position to whole output pixels.
    fun snapX(px: Int, pct: Float): Float = Math.round(pct * px / 100f) * 100f / px
    fun snapY(px: Int, pct: Float): Float = Math.round(pct * px / 100f) * 100f / px

    val list = overlays as? List<*> ?: return
    // All overlays share one start time, so their animations stay in step.
    val t0 = System.nanoTime()   // animations are timed from here
    for (o in list) {
      // A null entry fails at m!! and is reported through the catch below.
      @Suppress("UNCHECKED_CAST") val m = o as Map<String, Any?>?
      try {
        val path = m!!["path"] as String? ?: continue
        val gif = path.lowercase().endsWith(".gif")
        val position = m["position"] as String
        // widthPct = overlay width in % of the output, within 2..4000%.
        val widthPct = ((m["size"] as Number).toFloat() * 100f).coerceIn(2f, 4000f)
        // GIFs get null on purpose. A non-GIF that fails to decode is skipped.
        val bmp: Bitmap? = if (gif) null else BitmapFactory.decodeFile(path) ?: continue
        val iw: Int
        val ih: Int
        if (bmp != null) {
          iw = bmp.width; ih = bmp.height
        } else {
          // GIF: only read its size here.
          val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
          BitmapFactory.decodeFile(path, opts)
          iw = opts.outWidth; ih = opts.outHeight
        }
        // An unreadable GIF leaves a non-positive bounds size and is skipped.
        if (iw <= 0 || ih <= 0) continue
        // Height in % of the output, keeping the image's aspect ratio.
        val heightPct = (widthPct * ih / iw * vw / vh).coerceIn(1f, 100f)
        val gx = 2.5f   // % margin
        // For example, on 1280x720 this is 2.5*1280/720 = 4.44% of the height.
        val gy = gx * vw / vh   // the same margin in vertical %

        val animate: Mover? = when (position) {
          "scroll" -> {
            val py = snapY(vh, (100f - heightPct) * (m["fy"] as Number).toFloat())
            val speed = (m["speed"] as Number).toFloat() * 100f
            // The overlay travels from x=100 to x=-widthPct, so one cycle spans 100+widthPct %. For
            // example, speed 0.1 means 10%/s, and at widthPct 25 one pass takes 12.5 s.
            val period = 100f + widthPct
            // Right to left, starting again once fully out of view.
            Mover { r -> r.setPosition(snapX(vw, 100f - ((System.nanoTime() - t0) / 1e9f * speed) % period), py) }
          }
          "auto" -> {
            // Moves to the next corner every 60 s.
            val corners = listOf(0f to 0f, 1f to 0f, 1f to 1f, 0f to 1f)
            var last = -1
            Mover { r ->
              val idx = ((System.nanoTime() - t0) / 60_000_000_000L % 4).toInt()
              // The position is set only when the corner changes, not on every frame.
              if (idx != last) {
                last = idx
                r.setPosition(gridX(gx, widthPct, corners[idx].first), gridY(gy, heightPct, corners[idx].second))
              }
            }
          }
          else -> null
        }
        val render: BaseObjectFilterRender = if (!gif) MovingImageFilter(animate).apply { setImage(bmp!!) }
        else MovingGifFilter(animate).also { f -> FileInputStream(path).use { f.setGif(it) } }
        render.setScale(widthPct, heightPct)
        // Opacity is clamped so an overlay never becomes fully invisible.
        render.setAlpha((m["opacity"] as Number).toFloat().coerceIn(0.05f, 1f))
        when (position) {
          "auto" -> render.setPosition(gridX(gx, widthPct, 0f), gridY(gy, heightPct, 0f))
          // start at the right edge
          "scroll" -> render.setPosition(100f, snapY(vh, (100f - heightPct) * (m["fy"] as Number).toFloat()))
          "custom" -> {
            val px = snapX(vw, (100f - widthPct) * (m["fx"] as Number).toFloat())
            render.setPosition(px, snapY(vh, (100f - heightPct) * (m["fy"] as Number).toFloat()))
          }
          else -> {
            val px = snapX(vw, gridX(gx, widthPct, (m["ax"] as Number).toFloat()))
            render.setPosition(px, snapY(vh, gridY(gy, heightPct, (m["ay"] as Number).toFloat())))
          }
        }
        s.glInterface.addFilter(render)
      } catch (e: Exception) {
        Log.e("LiveEngine", "overlay", e)
        emit("event" to "info", "message" to "An overlay could not be added: ${e.message}")
      }
    }
  }

  private fun emit(vararg kv: Pair<String, Any?>) {
    val m = mapOf(*kv)
    // The map is built on the calling thread, and sink is always invoked on the main looper.
    main.post { sink?.invoke(m) }
  }
}
