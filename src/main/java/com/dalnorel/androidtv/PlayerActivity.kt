/*
 * Plays one stream URL with ExoPlayer on a TV remote, and around that player handles live-channel
 * zapping, resume history, scrub previews, Compose and WebView overlays, and key handling.
 * onCreate reads the intent extras, writes a history entry, builds the player through initPlayer,
 * then starts a 5 s position-saving loop and, for non-live URLs, the preview-metadata fetch.
 * initPlayer picks buffers, user agent and media source from substrings of the URL, and for
 * replays it can hand off to requestTranscode, which calls initPlayer again. Channel switches
 * release the player and rebuild it for the new URL, keeping liveCurrentIdx, liveLastIdx and the
 * stored channel IDs in step. Keys pass through dispatchKeyEvent, which separates an OK tap from
 * an OK hold, before onKeyDown, and what onKeyDown does depends on whether the top bar or the
 * guide is open.
 */
package com.dalnorel.androidtv

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Tracks
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.ForwardingAudioSink
import androidx.media3.exoplayer.dash.DashMediaSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.media3.ui.TimeBar
import androidx.media3.ui.TrackSelectionDialogBuilder
import java.net.URLEncoder
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * The fields below outlive each player instance. ratioIdx is reapplied by initPlayer, and
 * audioOffsetIdx is read live by the audio sink, so both carry over when the player is rebuilt.
 */
class PlayerActivity : AppCompatActivity() {

    /**
     * Replaced on each initPlayer call, after the caller releases the old one. It is null before
     * the first build, while a replay waits for its transcode, and after onDestroy. Internal
     * visibility lets same-module code use it.
     */
    internal var player: ExoPlayer? = null
    private lateinit var playerView: PlayerView
    private lateinit var titleView: TextView

    private lateinit var previewContainer: FrameLayout
    private lateinit var previewImage: ImageView
    private lateinit var previewLabel: TextView

    // Scrub preview state & sprite
    private var previewMeta: PreviewMeta? = null
    /**
     * The whole sprite sheet, downloaded once in onCreate. showPreviewAt cuts tiles from it, and
     * onDestroy recycles it and clears the reference.
     */
    private var spriteBitmap: Bitmap? = null
    /**
     * The auto-hide polling loop for the preview overlay. It is cancelled in onDestroy along with
     * scope.
     */
    private var previewJob: Job? = null
    /**
     * Wall-clock time of the last tile shown. The auto-hide loop hides the overlay once 1200 ms
     * have passed since this time.
     */
    private var lastSeekShowTs = 0L

    /**
     * Main-thread scope for every coroutine here. SupervisorJob keeps one failed child from
     * cancelling the others, and onDestroy cancels the whole scope, which also ends the 5 s save
     * loop.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // ── History/resume tracking ──────────────────────────────────────────
    private var currentStreamId: Int = -1
    /**
     * Title stored in history entries. For a series it is the series name instead of the episode
     * title.
     */
    private var currentTitle: String = ""
    private var currentKind: String = "movie"   // "live" | "replay" | "movie" | "series"
    /**
     * Extension taken from the URL in onCreate and copied into each history entry that
     * saveCurrentPosition writes.
     */
    private var currentExt: String = "mp4"
    private var currentPoster: String? = null

    // Top button bar (Audio / Subs / Speed / Ratio / Guide)
    private lateinit var topButtonsBar: View
    /**
     * Main-looper handler for the 8 s top-bar auto-hide. topBarHideRunnable holds the pending
     * callback so it can be cancelled or replaced.
     */
    private val topBarHandler = android.os.Handler(android.os.Looper.getMainLooper())
    private var topBarHideRunnable: Runnable? = null

    // Speed menu state (optional “sticky”)
    private val speeds = floatArrayOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f)
    /**
     * speedIdx indexes both speeds and speedLabels, so the two arrays must keep the same length
     * and order. Index 2 is 1.0×.
     */
    private val speedLabels = arrayOf("0.5×", "0.75×", "1× (normal)", "1.25×", "1.5×", "2×")
    private var speedIdx = 2

    // Subtitle size state
    private val subSizes = floatArrayOf(0.70f, 0.85f, 1.0f, 1.20f, 1.50f, 2.0f)
    /**
     * Multipliers on the base fraction in showSubtitleSizeMenu, paired by index with
     * subSizeLabels. Index 2 (1.0) leaves the base size unchanged.
     */
    private val subSizeLabels = arrayOf("XS", "S", "Moyen (normal)", "L", "XL", "XXL")
    private var subSizeIdx = 2

    // Audio offset state (appliqué par le sink audio du lecteur, voir initPlayer)
    private val audioOffsets = longArrayOf(-2000, -1500, -1000, -500, -250, 0, 250, 500, 1000, 1500, 2000)
    /**
     * Paired index for index with audioOffsets, so both arrays must keep the same length and
     * order.
     */
    private val audioOffsetLabels = arrayOf("-2s", "-1.5s", "-1s", "-0.5s", "-0.25s", "0 (normal)", "+0.25s", "+0.5s", "+1s", "+1.5s", "+2s")
    /**
     * Read by the audio sink for every buffer, so a new value takes effect without rebuilding the
     * player. Index 5 selects 0 ms.
     */
    private var audioOffsetIdx = 5

    // Aspect ratio (Fill/Fit/Zoom)
    private val ratios = intArrayOf(
        AspectRatioFrameLayout.RESIZE_MODE_FIT,   // Adapter
        AspectRatioFrameLayout.RESIZE_MODE_FILL,  // Remplir
        AspectRatioFrameLayout.RESIZE_MODE_ZOOM,  // Zoom
        AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH,
        AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT
    )
    /**
     * Must line up index for index with ratios, because ratioIdx selects from both.
     */
    private val ratioLabels = arrayOf(
        "Adapter (Fit)",
        "Remplir (Fill)",
        "Zoom",
        "Largeur fixe",
        "Hauteur fixe"
    )
    /**
     * Reapplied to the PlayerView in each initPlayer call, so the chosen mode survives channel
     * switches and transcode restarts.
     */
    private var ratioIdx = 0

    /**
     * Digits typed for a numeric zap, at most 4. The buffer is cleared when the 1.5 s runnable
     * fires.
     */
    private var digitBuffer = ""
    /**
     * Pending zap runnable. Each new digit removes it and posts a fresh one, so the zap happens
     * 1.5 s after the last digit.
     */
    private var digitRunnable: Runnable? = null

    // Compose overlays added to the player root view; removed on dismiss.
    private var epgBannerView: androidx.compose.ui.platform.ComposeView? = null
    internal var zapInfoView: androidx.compose.ui.platform.ComposeView? = null
    /**
     * Read by the EPG banner. While it is true the banner stays hidden even when the controller is
     * shown.
     */
    internal val zapInfoShowing = androidx.compose.runtime.mutableStateOf(false)
    /**
     * Mirrors controller visibility; the controller visibility listener set in wireTopButtons
     * writes it.
     */
    private val epgBannerVisible = androidx.compose.runtime.mutableStateOf(false)
    private val vodDurVisible = androidx.compose.runtime.mutableStateOf(false)
    /**
     * Text such as "12:05 / 1:32:00", written every 250 ms by startVodDurUpdates while the
     * controller is visible.
     */
    private val vodDurText = androidx.compose.runtime.mutableStateOf("")
    /**
     * Posts only the duration-update runnable, which is why stopVodDurUpdates can clear every
     * message on it.
     */
    private val vodDurHandler = android.os.Handler(android.os.Looper.getMainLooper())
    private var durationOverlayView: androidx.compose.ui.platform.ComposeView? = null
    private var partyTilesView: WebView? = null

    // Reconnect spinner overlay
    private var reconnectSpinner: FrameLayout? = null

    // Set once the automatic server-side transcode route has been tried.
    @Volatile internal var alreadyTriedTranscode = false
    @Volatile internal var alreadyTriedTsUrl = false
    @Volatile internal var bufferingWatchdogActive = false
    // Set while a remote Watch Party command is being applied.
    @Volatile internal var isApplyingRemoteSync = false
    /**
     * Kept so onDestroy can unregister the receiver.
     */
    private var wpSyncReceiver: android.content.BroadcastReceiver? = null
    // Duration hint from the intent, used when the player reports no duration.
    private var knownDurationMs: Long = 0L
    /**
     * Shared by the OK hold timer and the digit-zap timer. Each timer is removed through its own
     * runnable reference, so cancelling one leaves the other pending.
     */
    private val okHandler = android.os.Handler(android.os.Looper.getMainLooper())
    private var okLongPressRunnable: Runnable? = null
    // Set true when ACTION_DOWN(OK) was consumed as a long-press so the
    // matching ACTION_UP doesn't also toggle pause.
    private var okDownConsumedAsLong: Boolean = false
    // Channel guide overlay (Compose), opened by the guide key or button.
    internal var guideOverlayView: androidx.compose.ui.platform.ComposeView? = null

    // Whether the top action bar is shown; a short OK tap only toggles
    // playback while it is hidden.
    private var topBarVisible: Boolean = false

    // Current live channel index: starts from the liveCurrentIndex intent
    // extra and follows each zap.
    private var liveCurrentIdx: Int = -1
    /**
     * Previous channel for the last-channel key. At -1, switchToLastChannel falls back to the
     * channel ID stored in preferences.
     */
    private var liveLastIdx: Int = -1

    // Accessor that prefers the in-memory index over the launch-time intent extra.
    private fun curLiveIdx(): Int =
        if (liveCurrentIdx >= 0) liveCurrentIdx
        else intent.getIntExtra(EXTRA_LIVE_CURRENT_INDEX, -1)

    /**
     * Sprite layout from the preview endpoint: tiles of w×h pixels in a cols×rows grid, one tile
     * per interval seconds, with total tiles in use. spriteUrl is a host-relative path. For
     * example, with interval 10 and cols 10, position 125 s maps to tile 12, column 2, row 1.
     */
    data class PreviewMeta(
        val w: Int, val h: Int,
        val cols: Int, val rows: Int,
        val interval: Int,
        val total: Int,
        val spriteUrl: String
    )

    /**
     * The live-channel arrays (ids, names, logos, nums) are parallel: each index describes the
     * same channel in every array. liveCurrentIndex and liveLastIndex point into them.
     */
    companion object {
        // Intent extra keys.
        const val EXTRA_URL = "url"
        const val EXTRA_TITLE = "title"
        const val EXTRA_POSTER = "poster"
        const val EXTRA_LIVE_CHANNEL_IDS = "liveChannelIds"
        const val EXTRA_LIVE_CHANNEL_NAMES = "liveChannelNames"
        const val EXTRA_LIVE_CHANNEL_LOGOS = "liveChannelLogos"
        const val EXTRA_LIVE_CHANNEL_NUMS = "liveChannelNums"
        const val EXTRA_LIVE_CURRENT_INDEX = "liveCurrentIndex"
        const val EXTRA_LIVE_LAST_INDEX = "liveLastIndex"
        const val EXTRA_RESUME_MS = "resumeMs"
        const val EXTRA_SERIES_ID = "seriesId"
        const val EXTRA_SERIES_NAME = "seriesName"
        const val EXTRA_SEASON_INDEX = "seasonIndex"
        const val EXTRA_EPISODE_INDEX = "episodeIndex"
        // Show the zap info overlay at launch (live channels only).
        const val EXTRA_SHOW_ZAP_INFO = "showZapInfo"
        // Duration hint (ms).
        const val EXTRA_DURATION_MS = "durationMs"
        // Forces DASH playback.
        const val EXTRA_DASH = "dash"
        private const val TAG = "PlayerActivity"
    }

    /** Format milliseconds as "h:mm:ss" or "m:ss". */
    private fun fmtMs(ms: Long): String {
        // Truncates to whole seconds. For example, 3 725 400 ms becomes 3725 s, so h=1, m=2, s=5
        // and the result is "1:02:05"; 65 000 ms gives "1:05".
        val totalSec = ms / 1000
        val h = totalSec / 3600
        val m = (totalSec % 3600) / 60
        val s = totalSec % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }

    /**
     * Order matters here. The live indexes are read before wireTopButtons uses them, the preview
     * overlay is added before the URL check, and a missing url extra finishes the activity before
     * any player or history work starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keep the screen on during playback.
        window.addFlags(
            android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        // Fullscreen
        window.decorView.systemUiVisibility =
            android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                android.view.View.SYSTEM_UI_FLAG_FULLSCREEN or
                android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        // Must come before every findViewById call below and in wireTopButtons.
        setContentView(R.layout.activity_player)

        playerView = findViewById(R.id.playerView)
        titleView = findViewById(R.id.titleView)

        // Capture the live channel index before wireTopButtons() reads it.
        liveCurrentIdx = intent.getIntExtra(EXTRA_LIVE_CURRENT_INDEX, -1)
        // -1 when the extra is absent. Just below, it may be filled in from the channel the
        // previous session stored as current.
        liveLastIdx = intent.getIntExtra(EXTRA_LIVE_LAST_INDEX, -1)
        // Remember the current channel and recover the previous one.
        intent.getIntArrayExtra(EXTRA_LIVE_CHANNEL_IDS)?.let { ids ->
            val curId = ids.getOrNull(liveCurrentIdx)
            // getOrNull returns null for index -1 or any out-of-range index, which skips all the
            // preference reads and writes.
            if (curId != null) {
                val prefs = getSharedPreferences("player_prefs", android.content.Context.MODE_PRIVATE)
                val prevId = prefs.getInt("current_live_channel_id", -1)
                // Used only when the intent gave no last index. The channel stored as current by
                // the previous launch becomes the last one, if it is in this bouquet. For example,
                // stored 501 and now 502 at index 3, with 501 at index 7, gives liveLastIdx = 7.
                if (liveLastIdx < 0 && prevId >= 0 && prevId != curId) {
                    val prevIdx = ids.indexOf(prevId)
                    if (prevIdx >= 0) liveLastIdx = prevIdx
                }
                // The current channel ID is stored with apply(), so later reads of these
                // preferences in this process already see it; the one it replaces becomes the last.
                val editor = prefs.edit().putInt("current_live_channel_id", curId)
                // The test here is > 0, while the one above is >= 0. An ID of 0 can therefore
                // become liveLastIdx but is never stored as last_live_channel_id.
                if (prevId > 0 && prevId != curId) editor.putInt("last_live_channel_id", prevId)
                editor.apply()
            }
        }

        // Wire top action bar (Audio / Subs / Speed / Ratio / Guide)
        wireTopButtons()

        // -----------------------------
        // Scrub preview overlay (hidden until a seek)
        // -----------------------------
        val ctx: Context = this

        // Built in code rather than in the layout: a translucent black backdrop that stays GONE
        // until showPreviewAt makes it visible.
        previewContainer = FrameLayout(ctx).apply {
            visibility = android.view.View.GONE
            setBackgroundColor(0xCC000000.toInt())
        }

        previewImage = ImageView(ctx)
        previewLabel = TextView(ctx).apply {
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 12f
            setPadding(8, 4, 8, 4)
        }

        // Configure l'image
        previewImage.layoutParams = FrameLayout.LayoutParams(320, 180).apply {
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
        }

        previewLabel.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
            bottomMargin = 8
        }

        previewContainer.addView(previewImage)
        previewContainer.addView(previewLabel)

        // Overlay flottant au milieu-bas (au-dessus de la barre de progression)
        addContentView(
            previewContainer,
            FrameLayout.LayoutParams(360, 220).apply {
                // Sizes and margin are raw pixels, not dp. The 360×220 box leaves room around the
                // 320×180 tile and the time label.
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                bottomMargin = 140
            }
        )

        // -----------------------------
        // Player setup
        // -----------------------------
        val url = intent.getStringExtra(EXTRA_URL) ?: run {
            // Without a URL there is nothing to play. The return also skips history, the Watch
            // Party receiver, the save loop and the preview fetch.
            finish()
            return
        }
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        val poster = intent.getStringExtra(EXTRA_POSTER)
        val resumeMs = intent.getLongExtra(EXTRA_RESUME_MS, 0L)
        // 0 when the extra is absent. The controller listener and the duration overlay only start
        // updating when this is positive.
        knownDurationMs = intent.getLongExtra(EXTRA_DURATION_MS, 0L)

        titleView.text = title
        titleView.visibility = android.view.View.GONE

        // Register history entry (resume tracking).
        try {
            // The first match wins, so a URL containing both /series/ and /live/ counts as a
            // series.
            val kind = when {
                url.contains("/series/") -> "series"
                url.contains("/timeshift/") -> "replay"
                url.contains("/live/") -> "live"
                else -> "movie"
            }
            // The stream ID is the last path segment without its extension: ".../1234.ts" gives
            // 1234 and ext "ts". A non-numeric segment gives -1, and no history is written. An
            // episode is kept under its series (the seriesId extra) and name, whose page its entry opens.
            val streamId = intent.getIntExtra(EXTRA_SERIES_ID, -1).takeIf { kind == "series" && it > 0 }
                ?: url.substringAfterLast('/').substringBeforeLast('.').toIntOrNull() ?: -1
            // Everything after the last dot of the whole URL, so a query string after the
            // extension stays inside ext.
            val ext = url.substringAfterLast('.')
            if (streamId > 0) {
                currentStreamId = streamId
                // For a series, the series name replaces the episode title, so every episode
                // updates one history entry under the series ID.
                currentTitle = intent.getStringExtra(EXTRA_SERIES_NAME)?.takeIf { kind == "series" } ?: title
                currentPoster = poster
                currentKind = kind
                currentExt = ext
                // Server-rendered snapshot of the live channel.
                val livePosterUrl = if (kind == "live") {
                    backend("https://player-api.example/api/livesnap/$streamId?url=${URLEncoder.encode(url, "UTF-8")}")
                } else null
                // The entry starts at resumeMs. saveCurrentPosition later overwrites the position
                // every 5 s for non-live kinds.
                LocalStore.pushHistory(
                    this,
                    HistoryEntry(
                        kind = kind,
                        id = streamId,
                        title = currentTitle,
                        poster = poster,
                        ext = ext,
                        ts = System.currentTimeMillis(),
                        positionMs = resumeMs,
                        // attach live snapshot URL so History shows thumbnails
                        snapshotUrl = livePosterUrl,
                    )
                )
            }
        } catch (_: Exception) { /* parse best-effort */ }

        // For a /timeshift/ URL this call may return early and hand off to requestTranscode, so
        // player can still be null after it.
        initPlayer(url, resumeMs)

        // Listen for Watch Party sync commands and apply remote position/state.
        registerWatchPartySyncReceiver()

        // Save resume position every 5s (only for VOD kinds).
        scope.launch {
            // Runs until scope is cancelled in onDestroy, and delay is where the cancellation
            // takes effect. saveCurrentPosition itself skips live streams, missing IDs and
            // positions under 5 s.
            while (true) {
                delay(5_000)
                saveCurrentPosition()
            }
        }

        // -----------------------------
        // Scrub preview meta
        // -----------------------------
        val isLive = url.contains("/live/")

        // Replays with /timeshift/ are not /live/, so they still fetch preview metadata.
        if (!isLive) {
            // Charge le JSON de meta (sprite + intervalle)
            scope.launch {
                try {
                    // fetchPreviewMeta returns null on any failure, which ends this coroutine.
                    // previewMeta then stays null, and showPreviewAt returns early on every scrub.
                    val meta = withContext(Dispatchers.IO) { fetchPreviewMeta(url, 10) } ?: return@launch
                    previewMeta = meta

                    // Pré-télécharge le sprite (un seul coup) ; spriteUrl est un chemin relatif à l'hôte
                    val bmp = withContext(Dispatchers.IO) { downloadBitmap(backend("https://player.example${meta.spriteUrl}")) }
                    // Tiles appear only once both the meta and the sprite are set. A failed
                    // download leaves spriteBitmap null and the preview disabled.
                    if (bmp != null) spriteBitmap = bmp

                } catch (e: Exception) {
                    Log.w(TAG, "preview meta failed", e)
                }
            }

            // Auto-hide en quittant un seek (sécurité)
            previewJob = scope.launch {
                while (true) {
                    delay(120)
                    // The loop polls every 120 ms against a 1200 ms threshold, so the overlay
                    // hides between 1.2 s and 1.32 s after the last tile. Continuous scrubbing
                    // keeps refreshing lastSeekShowTs and keeps it up.
                    if (System.currentTimeMillis() - lastSeekShowTs >= 1200) {
                        if (previewContainer.visibility == View.VISIBLE) previewContainer.visibility = android.view.View.GONE
                    }
                }
            }
        }
    }

    /**
     * Asks for a server-side transcode of [sourceUrl] and switches the player to it.
     * If no transcode is available, falls back to direct playback of [sourceUrl]
     * when [allowDirectFallback] is set, otherwise gives up.
     */
    internal fun requestTranscode(sourceUrl: String, resumeMs: Long, allowDirectFallback: Boolean = true) {
        // transcodeStartUrl runs on IO because it may block; the player swap then happens back on
        // Main.
        scope.launch {
            val transcodeUrl = withContext(Dispatchers.IO) { transcodeStartUrl(sourceUrl) }
            if (transcodeUrl != null) {
                try {
                    // The old player is released before initPlayer builds the new one, and
                    // initPlayer reassigns this.player at its end.
                    player?.release()
                    initPlayer(transcodeUrl, resumeMs)
                } catch (e: Exception) {
                    Log.e(TAG, "switching to transcode failed", e)
                }
            } else if (allowDirectFallback) {
                Log.w(TAG, "Transcode unavailable for $sourceUrl — falling back to direct playback")
                player?.release()
                // skipAutoTranscode stops initPlayer from sending the same replay URL straight
                // back here, which would otherwise loop.
                initPlayer(sourceUrl, resumeMs, skipAutoTranscode = true)
            } else {
                // On this path the current player, if any, is left as it is.
                Log.w(TAG, "requestTranscode: transcode unavailable and no direct fallback — giving up")
            }
        }
    }

    /**
     * Register a BroadcastReceiver for incoming Watch Party sync commands
     * (seek/play/pause applied directly to the player).
     */
    private fun registerWatchPartySyncReceiver() {
        // Registered without a handler, so onReceive runs on the main thread and can touch the
        // player directly.
        val receiver = object : android.content.BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                intent ?: return
                val action = intent.getStringExtra("action") ?: return
                // Defaults to 0, which turns the drift check below off for play and pause.
                val positionMs = intent.getLongExtra("positionMs", 0L)
                val p = player ?: return
                try {
                    // Raised before the player is touched. It drops 500 ms after a successful
                    // command and at once when applying the command throws.
                    isApplyingRemoteSync = true
                    // Drift correction: skip seekTo if the local player is already
                    // within 4 s of the broadcast position. Play/pause still applies.
                    val driftMs = if (positionMs > 0) abs(positionMs - p.currentPosition) else 0L
                    // For example, local 100 s and remote 103 s give a drift of 3 000 ms, so there
                    // is no seek; remote 106 s gives 6 000 ms, so the player seeks.
                    when (action) {
                        "play" -> {
                            if (driftMs > 4000) p.seekTo(positionMs)
                            p.play()
                        }
                        "pause" -> { if (driftMs > 4000) p.seekTo(positionMs); p.pause() }
                        "seek"  -> if (positionMs >= 0) p.seekTo(positionMs)
                        "togglePlayPause" -> if (p.isPlaying) p.pause() else p.play()
                    }
                    Toast.makeText(this@PlayerActivity, "Watch Party : $action @ ${positionMs / 1000}s", Toast.LENGTH_SHORT).show()
                    android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({ isApplyingRemoteSync = false }, 500L)
                } catch (e: Exception) {
                    Log.w(TAG, "WP sync apply failed", e)
                    isApplyingRemoteSync = false
                }
            }
        }
        val filter = IntentFilter("com.dalnorel.androidtv.WATCH_PARTY_SYNC")
        // From API 33 the export flag is given explicitly, and RECEIVER_NOT_EXPORTED restricts
        // delivery to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
        wpSyncReceiver = receiver
    }

    //  Affichage de la prévisualisation
    // -----------------------------
    internal fun showPreviewAt(positionMs: Long) {
        // Returns silently until both the meta and the sprite have loaded, which never happens for
        // live URLs.
        val meta = previewMeta ?: return
        val sheet = spriteBitmap ?: return

        // Whole seconds divided by the interval, clamped so positions past the last tile show the
        // last tile. For example, 95 000 ms with interval 10 gives index 9, and with cols 4 that
        // is column 1, row 2.
        val index = (((positionMs / 1000) / meta.interval).toInt())
            .coerceIn(0, meta.total - 1)
        val col = index % meta.cols
        val row = index / meta.cols

        try {
            // createBitmap throws if the tile runs past the sheet edge; the catch then leaves the
            // previous tile and the visibility unchanged.
            val tile = Bitmap.createBitmap(
                sheet,
                col * meta.w,
                row * meta.h,
                meta.w,
                meta.h
            )
            previewImage.setImageBitmap(tile)
            val s = (positionMs / 1000).toInt()
            // Minutes are not folded into hours, so 3725 s shows as "62:05".
            previewLabel.text = String.format("%02d:%02d", s / 60, s % 60)

            previewContainer.visibility = android.view.View.VISIBLE
            // Refreshing this stamp is what keeps the auto-hide loop from closing the overlay
            // mid-scrub.
            lastSeekShowTs = System.currentTimeMillis()
        } catch (_: Exception) {
            // ignore out-of-bounds
        }
    }

    // Récupère les métadonnées de preview depuis l'endpoint preview
    internal fun fetchPreviewMeta(videoUrl: String, interval: Int): PreviewMeta? {
        // A blocking network call: onCreate runs it on Dispatchers.IO.
        return try {
            // Last path segment without its extension, the same derivation onCreate uses for the
            // stream ID.
            val id = videoUrl.substringAfterLast('/').substringBeforeLast('.')
            val api = backend("https://player-api.example/api/preview/$id?url=${URLEncoder.encode(videoUrl, "UTF-8")}&interval=$interval")
            val client = OkHttpClient()
            val resp = client.newCall(Request.Builder().url(api).build()).execute()
            // A non-2xx response is closed and gives null. Missing JSON keys throw, and the catch
            // turns that into null as well.
            if (!resp.isSuccessful) return null.also { resp.close() }
            val body = resp.body?.string() ?: return null
            val jo = JSONObject(body)
            PreviewMeta(
                w = jo.getInt("width"),
                h = jo.getInt("height"),
                cols = jo.getInt("cols"),
                rows = jo.getInt("rows"),
                interval = jo.getInt("interval"),
                total = jo.getInt("total"),
                spriteUrl = jo.getString("sprite")
            )
        } catch (e: Exception) {
            Log.w(TAG, "fetchPreviewMeta", e)
            null
        }
    }

    /**
     * Blocking, like fetchPreviewMeta. It returns null on a non-2xx status or any exception, and
     * decodeByteArray itself returns null for bytes it cannot decode.
     */
    internal fun downloadBitmap(url: String): android.graphics.Bitmap? {
        return try {
            val client = OkHttpClient()
            val resp = client.newCall(Request.Builder().url(url).build()).execute()
            if (resp.isSuccessful) {
                val bytes = resp.body?.bytes() ?: return null
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            } else null.also { resp.close() }
        } catch (_: Exception) { null }
    }

    // -----------------------------
    // Live channel switching: last channel / digit zap / next-previous
    // -----------------------------

    private fun switchToLastChannel() {
        // Without the ids and names extras the last-channel key does nothing.
        val ids = intent.getIntArrayExtra(EXTRA_LIVE_CHANNEL_IDS) ?: return
        val names = intent.getStringArrayExtra(EXTRA_LIVE_CHANNEL_NAMES) ?: return
        val logos = intent.getStringArrayExtra(EXTRA_LIVE_CHANNEL_LOGOS)
        val oldIdx = curLiveIdx()
        // Prefers the in-memory last index and falls back to the launch extra.
        var targetIdx = liveLastIdx.takeIf { it >= 0 }
            ?: intent.getIntExtra(EXTRA_LIVE_LAST_INDEX, -1)
        // Missing or stale last index: look up the stored last-channel ID.
        if (targetIdx < 0 || targetIdx == oldIdx) {
            val prevId = getSharedPreferences("player_prefs", android.content.Context.MODE_PRIVATE)
                .getInt("last_live_channel_id", -1)
            // Maps the stored ID back to a position in this bouquet. indexOf gives -1 when the
            // channel is absent, which stops the switch below.
            if (prevId > 0) targetIdx = ids.indexOf(prevId)
        }
        // Never switches to the channel already playing.
        if (targetIdx >= 0 && targetIdx != oldIdx) {
            switchToChannel(targetIdx, ids, names, logos)
        }
    }

    private fun zapToChannelNumber(num: Int) {
        val ids = intent.getIntArrayExtra(EXTRA_LIVE_CHANNEL_IDS) ?: return
        val names = intent.getStringArrayExtra(EXTRA_LIVE_CHANNEL_NAMES) ?: return
        val logos = intent.getStringArrayExtra(EXTRA_LIVE_CHANNEL_LOGOS)

        // If channel numbers were passed, look up the channel by its display
        // number instead of using idx=num-1.
        val nums = intent.getIntArrayExtra(EXTRA_LIVE_CHANNEL_NUMS)
        // An empty nums array counts as absent, so zapping falls back to bouquet order.
        val idx = if (nums != null && nums.isNotEmpty()) {
            // indexOf returns the first match, so duplicate numbers resolve to the earliest
            // channel, and an unknown number gives -1.
            nums.indexOf(num)
        } else {
            // For example, typing 12 picks index 11.
            num - 1  // fallback: bouquet order
        }
        // Covers both the -1 from indexOf and numbers beyond the bouquet size.
        if (idx in ids.indices) {
            switchToChannel(idx, ids, names, logos)
        } else {
            Toast.makeText(this, "Chaîne $num introuvable", Toast.LENGTH_SHORT).show()
        }
    }

    private fun switchLiveChannel(direction: Int) {
        val ids = intent.getIntArrayExtra(EXTRA_LIVE_CHANNEL_IDS) ?: return
        val names = intent.getStringArrayExtra(EXTRA_LIVE_CHANNEL_NAMES) ?: return
        val logos = intent.getStringArrayExtra(EXTRA_LIVE_CHANNEL_LOGOS)

        val oldIdx = curLiveIdx()
        // With an unknown current channel there is no position to step from.
        if (ids.isEmpty() || oldIdx < 0) return
        // Adding size before the modulo keeps the result non-negative. For example, with 50
        // channels, index 0 stepping -1 gives (0-1+50)%50 = 49, and 49 stepping +1 gives 0.
        val newIdx = ((oldIdx + direction) + ids.size) % ids.size
        switchToChannel(newIdx, ids, names, logos)
    }

    internal fun switchToChannel(
        newIdx: Int,
        ids: IntArray,
        names: Array<String>,
        logos: Array<String>?,
    ) {
        // Needs stored server credentials. Without them nothing changes at all, not even the
        // indexes.
        val xc = makeXtreamOrNull() ?: return
        // newIdx must be a valid index into ids, because this direct lookup throws otherwise.
        val newUrl = xc.liveUrl(ids[newIdx])
        val newName = names.getOrNull(newIdx) ?: ""

        val oldIdx = curLiveIdx()
        val oldId = ids.getOrNull(oldIdx)
        val newId = ids.getOrNull(newIdx)
        // Records old as last and new as current, so a later launch can recover the last channel
        // the way onCreate does.
        if (oldId != null || newId != null) {
            val prefs = getSharedPreferences("player_prefs", android.content.Context.MODE_PRIVATE)
            val editor = prefs.edit()
            if (oldId != null) editor.putInt("last_live_channel_id", oldId)
            if (newId != null) editor.putInt("current_live_channel_id", newId)
            editor.apply()
        }

        // The indexes are updated before the rebuild, so curLiveIdx, the overlays and the next
        // switch all see the new channel.
        liveLastIdx = oldIdx
        liveCurrentIdx = newIdx
        titleView.text = newName

        // With no player yet, the switch only updates the indexes, preferences and overlays, and
        // no stream starts.
        if (player != null) {
            // The player is rebuilt for the new URL, so its listener's live reconnect and
            // fallbacks follow the channel now playing, not the launch one.
            player?.release()
            initPlayer(newUrl)
        }

        // The banner is rebuilt rather than updated because it captures the name, logo and ID when
        // it is created.
        removeOverlay(epgBannerView)
        epgBannerView = null
        showEpgBannerOverlay()
        showZapInfoOverlay()
    }

    /**
     * Auto-play the next episode if this player was launched from a series episode.
     * Detects the next sibling via the series/season/episode intent extras.
     */
    internal fun autoPlayNextEpisodeIfSeries() {
        val seriesId = intent.getIntExtra(EXTRA_SERIES_ID, -1)
        val seasonIdx = intent.getIntExtra(EXTRA_SEASON_INDEX, -1)
        val episodeIdx = intent.getIntExtra(EXTRA_EPISODE_INDEX, -1)

        // All three extras must be present and valid; otherwise the episode never auto-advances.
        if (seriesId <= 0 || seasonIdx < 0 || episodeIdx < 0) return

        scope.launch {
            try {
                val nextInfo = withContext(Dispatchers.IO) {
                    // Runs on IO. A null result means there is no next episode, and this activity
                    // stays open.
                    nextEpisodeSpec(this@PlayerActivity, seriesId, seasonIdx, episodeIdx)
                }
                if (nextInfo != null) {
                    val (nextUrl, nextTitle, nextIndices) = nextInfo
                    val (nextSeasonIdx, nextEpIdx) = nextIndices

                    // No resume position is passed, so the next episode starts at 0.
                    val intent = Intent(this@PlayerActivity, PlayerActivity::class.java).apply {
                        putExtra(EXTRA_URL, nextUrl)
                        putExtra(EXTRA_TITLE, nextTitle)
                        putExtra(EXTRA_POSTER, this@PlayerActivity.intent.getStringExtra(EXTRA_POSTER))
                        putExtra(EXTRA_SERIES_ID, seriesId)
                        putExtra(EXTRA_SERIES_NAME, this@PlayerActivity.intent.getStringExtra(EXTRA_SERIES_NAME))
                        putExtra(EXTRA_SEASON_INDEX, nextSeasonIdx)
                        putExtra(EXTRA_EPISODE_INDEX, nextEpIdx)
                    }
                    startActivity(intent)
                    // Finishing the current activity, whose onPause and onDestroy save its
                    // position, keeps the back stack at one player.
                    finish()
                }
            } catch (e: Exception) {
                android.util.Log.w(TAG, "auto-next failed", e)
            }
        }
    }

    /** Write the current position to history. Called from onPause,
     * onDestroy, and a 5s loop timer launched in onCreate.
     */
    private fun saveCurrentPosition() {
        // Without a player, for example while a replay waits for its transcode, there is nothing
        // to save.
        val p = player ?: return
        if (currentStreamId <= 0 || currentKind == "live") return
        val pos = p.currentPosition
        // The player duration is negative until it is known, so the intent hint is used until
        // then.
        val dur = p.duration.takeIf { it > 0 } ?: knownDurationMs
        if (pos < 5_000) return // never log the first 5s
        // Within the last 30 s the resume point is stored as 0, so the title restarts next time.
        // For example, with a duration of 5 400 000 ms, position 5 380 000 stores 0, while 5 000
        // 000 is stored as is.
        val resume = if (dur > 0 && pos > dur - 30_000) 0L else pos // strip near-end
        LocalStore.pushHistory(
            this,
            HistoryEntry(
                kind = currentKind,
                id = currentStreamId,
                title = currentTitle,
                poster = currentPoster,
                ext = currentExt,
                ts = System.currentTimeMillis(),
                positionMs = resume,
                durationMs = dur,
            )
        )
    }

    // -----------------------------
    // Player init / helpers
    // -----------------------------
    // [skipAutoTranscode] lets the caller (requestTranscode) bypass the
    // auto-transcode path when falling back to the original URL.
    internal fun initPlayer(url: String, resumeMs: Long = 0L, skipAutoTranscode: Boolean = false) {
        // Every stream-type decision comes from substrings of the URL passed in, so a transcode
        // URL is classified by its own path, not by the replay it came from.
        val isReplay = url.contains("/timeshift/") || url.contains("/api/xtream/replay")
        // Replays count as live for buffering, timeouts and user agent, while isLiveStrict
        // excludes them for controller behaviour.
        val isLive   = url.contains("/live/") || isReplay
        val isLiveStrict = url.contains("/live/") && !isReplay
        val isHls    = url.contains(".m3u8") || url.contains("/transcode") ||
                       url.contains("/m3u8") || url.contains("/api/xtream/replay") ||
                       url.contains("/api/replay/gp/")
        // DASH when flagged by the intent, for .mpd URLs, or for non-HLS ftven.fr URLs.
        val isDash   = intent.getBooleanExtra(EXTRA_DASH, false) ||
                       url.contains(".mpd") || url.contains("ftven.fr") && !isHls

        // Priority: currentTitle > intent title > ""
        val displayTitle = currentTitle.takeIf { it.isNotBlank() }
            ?: intent.getStringExtra(EXTRA_TITLE)
            ?: ""
        displayTitle.trim()

        // Route /timeshift/ replays through the server-side transcode once, unless
        // the URL is already a replay/transcode URL or the caller asked to skip it.
        val isReplayUrl = url.contains("/api/xtream/replay")
        // alreadyTriedTranscode is set before the handoff, so this branch runs at most once per
        // activity, whatever URL the transcode returns.
        if (isReplay && !isReplayUrl && !url.contains("/api/transcode/") &&
                !skipAutoTranscode && !alreadyTriedTranscode) {
            Log.i(TAG, "Timeshift/replay detected — routing through server transcode")
            alreadyTriedTranscode = true
            Toast.makeText(this, "Préparation replay…", Toast.LENGTH_SHORT).show()
            // The return leaves this.player unchanged. requestTranscode later releases it and
            // calls initPlayer again.
            requestTranscode(url, resumeMs, allowDirectFallback = true)
            return
        }

        // Buffer sizes: larger buffers for live/replay streams.
        val control = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                if (isLive) 45_000 else 15_000,
                if (isLive) 300_000 else 120_000,
                if (isLive) 1_500 else 2_500,
                if (isLive) 2_500 else 5_000
            )
            .setBackBuffer(if (isLive) 10_000 else 20_000, true)
            .build()

        // Timeouts: shorter read timeout for live so a stalled source can't hang.
        val upstream = DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(if (isLive) 10_000 else 30_000)
            .setAllowCrossProtocolRedirects(true)
        // VLC user agent for live, Chrome user agent for DASH, default otherwise.
        if (isLive) upstream.setUserAgent("VLC/3.0.18 LibVLC/3.0.18")
        else if (isDash) {
            upstream.setUserAgent(
                "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
            )
        }
        // DefaultDataSource lets non-HTTP URIs still resolve, while HTTP requests go through
        // upstream with its timeouts and user agent.
        val httpFactory = DefaultDataSource.Factory(this, upstream)

        // The audio sink shifts the sound's presentation times by the chosen audio offset (+: the
        // sound comes later than the picture), read for each buffer, so it holds across rebuilds.
        val renderers = object : DefaultRenderersFactory(this) {
            override fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioTrackPlaybackParams: Boolean): AudioSink =
                object : ForwardingAudioSink(super.buildAudioSink(context, enableFloatOutput, enableAudioTrackPlaybackParams)!!) {
                    // The offset in ms times 1000 gives µs. For example, index 7 (+500 ms) moves a
                    // buffer at 10 000 000 µs to 10 500 000 µs.
                    override fun handleBuffer(buffer: java.nio.ByteBuffer, presentationTimeUs: Long, encodedAccessUnitCount: Int) =
                        super.handleBuffer(buffer, presentationTimeUs + audioOffsets[audioOffsetIdx] * 1000, encodedAccessUnitCount)
                }
        }
        // Live, HLS and DASH use our data source factory (custom user agent).
        val builder = ExoPlayer.Builder(this, renderers).setLoadControl(control)
        // Plain VOD keeps the builder's default media source factory, so its requests do not carry
        // upstream's timeouts or user agent.
        if (isLive || isHls || isDash) {
            builder.setMediaSourceFactory(
                DefaultMediaSourceFactory(this)
                    .setDataSourceFactory(httpFactory)
            )
        }
        val player = builder.build()

        val mediaItemBuilder = MediaItem.Builder().setUri(url)
        if (isHls) mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8)
        val baseMedia = mediaItemBuilder.build()

        // Build the MediaSource explicitly per stream type.
        if (isDash) {
            // DASH is tested first, so a URL that matches both the DASH and HLS tests plays as
            // DASH.
            val mediaItem = MediaItem.Builder()
                .setUri(url)
                .setMimeType(MimeTypes.APPLICATION_MPD)
                .build()
            val mediaSource: MediaSource = DashMediaSource.Factory(httpFactory)
                .createMediaSource(mediaItem)
            player.setMediaSource(mediaSource)
        } else if (isHls) {
            val mediaSource = HlsMediaSource.Factory(httpFactory).createMediaSource(baseMedia)
            player.setMediaSource(mediaSource)
        } else if (isLive) {
            // Live TS streams: progressive source.
            val mediaSource = ProgressiveMediaSource.Factory(httpFactory).createMediaSource(baseMedia)
            player.setMediaSource(mediaSource)
        } else {
            // Plain VOD: the player's media source factory infers the format from the URI.
            player.setMediaItem(baseMedia)
        }

        // The listener receives this URL, resumeMs and this player instance, so its handling
        // targets the stream this player was built for.
        player.addListener(InitPlayerListener(url, this, resumeMs, player))

        playerView.player = player
        playerView.useController = true
        // Controller auto-hides after 3.5 s.
        playerView.controllerShowTimeoutMs = 3500
        // No controller auto-show for live channels; hide it explicitly.
        playerView.controllerAutoShow = !isLiveStrict
        // Hidden at once so a channel start does not flash the controls.
        if (isLiveStrict) {
            playerView.hideController()
        }

        // Apply selected aspect ratio
        playerView.resizeMode = ratios[ratioIdx]

        // Listen for seek/scrub → show preview tiles
        try {
            // The time bar comes from the PlayerView's controller layout. If that id is not a
            // TimeBar, the as? cast gives null and no listener is attached.
            val timeBar = playerView.findViewById<View>(androidx.media3.ui.R.id.exo_progress) as? TimeBar
            timeBar?.addListener(object : TimeBar.OnScrubListener {
                override fun onScrubStart(tb: TimeBar, position: Long) { showPreviewAt(position) }
                override fun onScrubMove(tb: TimeBar, position: Long) { showPreviewAt(position) }
                override fun onScrubStop(tb: TimeBar, position: Long, canceled: Boolean) {
                    // A cancelled scrub hides the preview immediately instead of waiting for the
                    // auto-hide loop.
                    if (!canceled) showPreviewAt(position) else previewContainer.visibility = android.view.View.GONE
                }
            })
        } catch (e: Exception) { Log.w(TAG, "scrub listener attach failed", e) }

        player.playWhenReady = true
        // The seek below comes after prepare, so playback starts at resumeMs rather than at 0.
        player.prepare()
        if (resumeMs > 0L) {
            try { player.seekTo(resumeMs) } catch (_: Exception) { /* best-effort */ }
        }
        // Assigned last, so while this method runs, this.player still refers to the previous
        // instance.
        this.player = player
    }

    private fun wireTopButtons() {
        val btnAudio = findViewById<TextView>(R.id.btnAudio)
        val btnSubs = findViewById<TextView>(R.id.btnSubs)
        val btnSpeed = findViewById<TextView>(R.id.btnSpeed)
        val btnRatio = findViewById<TextView>(R.id.btnRatio)
        val btnGuide = findViewById<TextView>(R.id.btnGuide)
        topButtonsBar = findViewById(R.id.topButtonsBar)

        // Show the Guide button only when a bouquet is present.
        val hasBouquet = (intent.getIntArrayExtra(EXTRA_LIVE_CHANNEL_IDS)?.isNotEmpty() == true)
        btnGuide.visibility = if (hasBouquet) android.view.View.VISIBLE else android.view.View.GONE

        // Click → hide bar, then show menu
        btnAudio.setOnClickListener { hideTopBar(); showAudioMenu() }
        // Each button hides the bar, which also cancels its auto-hide runnable, before opening its
        // menu or the guide.
        btnSubs.setOnClickListener { hideTopBar(); showSubtitleMenu() }
        btnSpeed.setOnClickListener { hideTopBar(); showSpeedMenu() }
        btnRatio.setOnClickListener { hideTopBar(); showRatioMenu() }
        btnGuide.setOnClickListener { hideTopBar(); showChannelGuide() }

        // Small focus feedback (TV)
        fun zoomOnFocus(v: android.view.View) {
            // Scales the button to 110% over 140 ms when it gains focus and back to 100% when it
            // loses it.
            v.setOnFocusChangeListener { focusedView, hasFocus ->
                focusedView.animate()
                    .scaleX(if (hasFocus) 1.10f else 1.00f)
                    .scaleY(if (hasFocus) 1.10f else 1.00f)
                    .setDuration(140).start()
            }
        }
        listOf(btnAudio, btnSubs, btnSpeed, btnRatio, btnGuide).forEach(::zoomOnFocus)

        // Persist channel identity to SharedPreferences at launch.
        if (hasBouquet) {
            val ids = intent.getIntArrayExtra(EXTRA_LIVE_CHANNEL_IDS)
            val curId = ids?.getOrNull(curLiveIdx())
            if (curId != null) {
                val prefs = getSharedPreferences("player_prefs", android.content.Context.MODE_PRIVATE)
                // onCreate has already stored this channel as current through apply(), which
                // updates the in-memory preferences at once, so prevId usually equals curId here
                // and last_live_channel_id stays as onCreate left it.
                val prevId = prefs.getInt("current_live_channel_id", -1)
                val editor = prefs.edit()
                if (prevId > 0 && prevId != curId) editor.putInt("last_live_channel_id", prevId)
                editor.putInt("current_live_channel_id", curId)
                editor.apply()
            }
        }

        // EPG banner for live channels.
        if (hasBouquet) showEpgBannerOverlay()
        // VOD duration overlay — updated alongside the controller.
        showVodDurationOverlay()

        // If a Watch Party room is active, show the party tiles overlay
        // in the bottom-right corner.
        WatchPartySession.roomCode?.let { showPartyTilesOverlay(it) }

        // Top bar starts hidden; EPG banner and VOD duration follow the controller.
        topButtonsBar.visibility = android.view.View.GONE
        // Each controller show or hide updates the banner state and, for VOD with a known
        // duration, starts or stops the 250 ms time updater.
        playerView.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visibility ->
            val visible = visibility == android.view.View.VISIBLE
            epgBannerVisible.value = visible
            // Decided from the launch URL extra, not from a transcode URL or a channel switched to
            // later.
            val isLiveNow: Boolean = (intent.getStringExtra(EXTRA_URL) ?: "").let { it.contains("/live/") || it.contains("/timeshift/") }
            if (!isLiveNow && knownDurationMs > 0) {
                if (visible) startVodDurUpdates() else stopVodDurUpdates()
            }
        })

        // Show zap info at launch when requested.
        if (intent.getBooleanExtra(EXTRA_SHOW_ZAP_INFO, false) && hasBouquet) {
            showZapInfoOverlay()
        }
    }

    private fun scheduleTopBarAutoHide() {
        // Replaces any pending hide, so each call restarts the full 8 s countdown; onKeyDown calls
        // it on every key while the bar is up.
        topBarHideRunnable?.let { topBarHandler.removeCallbacks(it) }
        val r = Runnable {
            // Checks the flag again because the bar may already be hidden by the time this runs.
            if (topBarVisible) hideTopBar()
        }
        topBarHandler.postDelayed(r, 8_000)
        topBarHideRunnable = r
    }

    private fun showTopBar() {
        // Set before the view becomes visible, so dispatchKeyEvent and onKeyDown treat keys as bar
        // navigation from now on.
        topBarVisible = true
        scheduleTopBarAutoHide()
        topButtonsBar.visibility = android.view.View.VISIBLE
        val group = topButtonsBar as? ViewGroup
        // Focus goes to the first visible, focusable child, so a GONE Guide button is skipped.
        val first = group?.let { g -> (0 until g.childCount).map { g.getChildAt(it) } }
            ?.firstOrNull { v -> v.visibility == android.view.View.VISIBLE && v.isFocusable }
        first?.requestFocus()
    }

    private fun hideTopBar() {
        // Clearing the flag lets a short OK tap toggle playback again.
        topBarVisible = false
        topBarHideRunnable?.let { topBarHandler.removeCallbacks(it) }
        topBarHideRunnable = null
        topButtonsBar.visibility = android.view.View.GONE
    }

    // ── Compose overlay helpers ──────────────────────────────────────────
    // Overlays are ComposeView children of the player root view.

    private fun playerRoot(): android.widget.FrameLayout? =
        findViewById(R.id.playerRoot)

    /**
     * Render a Compose composable as an overlay (auto-focusable). Used for the
     * channel guide and the zap info overlay.
     */
    private fun addComposeOverlay(content: @androidx.compose.runtime.Composable () -> Unit): androidx.compose.ui.platform.ComposeView {
        // Throws if the layout has no playerRoot.
        val root = playerRoot() ?: error("playerRoot missing")
        val cv = androidx.compose.ui.platform.ComposeView(this).apply {
            layoutParams = android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            )
            isFocusable = true
            isFocusableInTouchMode = true
            // The overlay's own content gets focus first; the ComposeView itself takes it only
            // when no descendant does.
            descendantFocusability = android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS
            setContent(content)
        }
        root.addView(cv)
        // Posted so focus is requested after the view has been attached and laid out.
        cv.post { cv.requestFocus() }
        return cv
    }

    internal fun removeOverlay(v: androidx.compose.ui.platform.ComposeView?) {
        // Null is a no-op. Callers must still clear their own reference afterwards.
        if (v == null) return
        try {
            (v.parent as? ViewGroup)?.removeView(v)
            v.disposeComposition()
        } catch (_: Exception) {}
    }

    /**
     * Non-focusable variant for the EPG banner and duration overlays:
     * FOCUS_BLOCK_DESCENDANTS lets keys flow through the Activity's
     * dispatchKeyEvent → onKeyDown chain instead of being swallowed by the ComposeView.
     */
    private fun addComposeOverlayNonFocusable(content: @androidx.compose.runtime.Composable () -> Unit): androidx.compose.ui.platform.ComposeView {
        val root = playerRoot() ?: error("playerRoot missing")
        val cv = androidx.compose.ui.platform.ComposeView(this).apply {
            layoutParams = android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            )
            isFocusable = false
            isFocusableInTouchMode = false
            // Blocks focus for the whole subtree, so D-pad keys keep reaching the activity and the
            // controller.
            descendantFocusability = android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
            setContent(content)
        }
        root.addView(cv)
        return cv
    }

    private fun startVodDurUpdates() {
        // Stopping first means repeated controller shows never stack two update loops.
        stopVodDurUpdates()
        val runnable = object : Runnable {
            override fun run() {
                val cur = player?.currentPosition ?: 0L
                // The total comes from the intent hint, not from the player's duration.
                val dur = fmtMs(knownDurationMs)
                vodDurText.value = "${fmtMs(cur)} / $dur"
                vodDurVisible.value = true
                // Also update the built-in ExoPlayer duration view
                playerView.findViewById<android.widget.TextView>(androidx.media3.ui.R.id.exo_duration)?.text = dur
                // Reposts itself every 250 ms until stopVodDurUpdates removes it.
                vodDurHandler.postDelayed(this, 250)
            }
        }
        vodDurHandler.post(runnable)
    }

    private fun stopVodDurUpdates() {
        // Removes every callback and message on vodDurHandler, which nothing else in this class
        // posts to.
        vodDurHandler.removeCallbacksAndMessages(null)
        vodDurVisible.value = false
    }

    private fun showVodDurationOverlay() {
        removeOverlay(durationOverlayView)
        // Added for every stream, live included; it stays invisible until vodDurVisible turns
        // true.
        durationOverlayView = addComposeOverlayNonFocusable {
            VodDurationOverlay(
                vodDurVisible.value,
                vodDurText.value,
            )
        }
    }

    private fun showEpgBannerOverlay() {
        removeOverlay(epgBannerView)
        // Returns without creating a banner when there is no bouquet, the current index is out of
        // range or no credentials are stored.
        val ids = intent.getIntArrayExtra(EXTRA_LIVE_CHANNEL_IDS) ?: return
        val names = intent.getStringArrayExtra(EXTRA_LIVE_CHANNEL_NAMES) ?: return
        val logos = intent.getStringArrayExtra(EXTRA_LIVE_CHANNEL_LOGOS)
        val nums = intent.getIntArrayExtra(EXTRA_LIVE_CHANNEL_NUMS)
        val idx = curLiveIdx()
        if (idx < 0 || idx >= ids.size) return
        val streamId = ids[idx]
        val name = names.getOrNull(idx) ?: return
        val logoUrl = logos?.getOrNull(idx)?.takeIf { it.isNotBlank() }
        // 0 when no channel numbers were passed.
        val num = nums?.getOrNull(idx) ?: 0
        val xc = makeXtreamOrNull() ?: return
        // The banner shows only while the controller is visible and the zap info overlay is not.
        epgBannerView = addComposeOverlayNonFocusable {
            EpgBannerOverlay(
                epgBannerVisible.value && !zapInfoShowing.value,
                name,
                logoUrl,
                num,
                streamId,
                xc,
            )
        }
    }

    private fun showPartyTilesOverlay(roomCode: String) {
        // Bottom-right party tile overlay (web page in a WebView).
        // Not focusable so it doesn't steal D-pad focus from the PlayerView controls.
        try {
            val root = playerRoot() ?: return
            // dp converted to pixels. For example, density 2.0 gives a 520×720 px tile with 32 px
            // margins.
            val density = resources.displayMetrics.density
            val marginPx = (16 * density).toInt()
            val tileW = (260 * density).toInt()
            val tileH = (360 * density).toInt()
            val wv = WebView(this).apply {
                layoutParams = android.widget.FrameLayout.LayoutParams(
                    tileW, tileH,
                    Gravity.BOTTOM or Gravity.END,
                ).apply { setMargins(0, 0, marginPx, marginPx) }
                // Fully transparent, so the video shows around the page's own content.
                setBackgroundColor(0x00000000)
                isFocusable = false
                isFocusableInTouchMode = false
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.mediaPlaybackRequiresUserGesture = false
                settings.mixedContentMode =
                    android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                webChromeClient = android.webkit.WebChromeClient()
                webViewClient = android.webkit.WebViewClient()
                // The room code is URL-encoded before it is appended to the query.
                loadUrl(
                    backend("https://player-api.example/watch-party-tiles.html?room=") +
                        URLEncoder.encode(roomCode, "UTF-8") +
                        "&name=TV-Viewer"
                )
            }
            root.addView(wv)
            partyTilesView = wv
            Log.i(TAG, "Party tiles overlay installed for room $roomCode")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to install party tiles overlay", e)
        }
    }

    private fun removePartyTilesOverlay() {
        // Detaches, blanks and destroys the WebView, ignoring errors; the reference is cleared
        // either way.
        try {
            (partyTilesView?.parent as? ViewGroup)?.removeView(partyTilesView)
            partyTilesView?.loadUrl("about:blank")
            partyTilesView?.destroy()
        } catch (_: Exception) {}
        partyTilesView = null
    }

    private fun showZapInfoOverlay() {
        removeOverlay(zapInfoView)
        // Raised before the checks; while it is true the EPG banner stays hidden.
        zapInfoShowing.value = true
        val ids = intent.getIntArrayExtra(EXTRA_LIVE_CHANNEL_IDS) ?: return
        val names = intent.getStringArrayExtra(EXTRA_LIVE_CHANNEL_NAMES) ?: return
        val logos = intent.getStringArrayExtra(EXTRA_LIVE_CHANNEL_LOGOS)
        intent.getIntArrayExtra(EXTRA_LIVE_CHANNEL_NUMS)
        val idx = curLiveIdx()
        if (idx < 0 || idx >= ids.size) return
        val streamId = ids[idx]
        val name = names.getOrNull(idx) ?: return
        val logoUrl = logos?.getOrNull(idx)?.takeIf { it.isNotBlank() }
        val xc = makeXtreamOrNull() ?: return
        // Uses the focusable variant, so the zap info takes D-pad focus when it appears.
        zapInfoView = addComposeOverlay {
            ZapInfoContent(
                name = name,
                logo = logoUrl,
                streamId = streamId,
                xc = xc,
                activity = this,
            )
        }
    }

    // Toggle the channel guide overlay.
    private fun showChannelGuide() {
        // The same key or button closes the guide when it is already open.
        if (guideOverlayView != null) {
            removeOverlay(guideOverlayView)
            guideOverlayView = null
            return
        }
        val ids = intent.getIntArrayExtra(EXTRA_LIVE_CHANNEL_IDS) ?: return
        val names = intent.getStringArrayExtra(EXTRA_LIVE_CHANNEL_NAMES) ?: return
        val logos = intent.getStringArrayExtra(EXTRA_LIVE_CHANNEL_LOGOS)
        // Start the highlight on the current live channel.
        val initialHighlight = curLiveIdx().coerceAtLeast(0)
        // initialHighlight turns -1 into 0, so the guide opens on the first channel when the
        // current one is unknown. Without credentials the guide does not open.
        val xc = makeXtreamOrNull() ?: return
        // One entry per ID. The names and logos arrays may be shorter, giving "" or no logo for
        // the missing entries.
        val channels = ids.mapIndexed { i, sid ->
            GuideChannel(
                sid,
                names.getOrNull(i) ?: "",
                logos?.getOrNull(i)?.takeIf { it.isNotBlank() },
                // Live snapshot: /api/livesnap/{streamId}?url=<urlEncoded stream URL>
                backend("https://player-api.example/api/livesnap/$sid?url=") +
                    URLEncoder.encode(xc.liveUrl(sid), "UTF-8"),
            )
        }
        // While guideOverlayView is set, onKeyDown hands keys to super, and an OK hold does not
        // toggle the top bar.
        guideOverlayView = addComposeOverlay {
            ChannelGuideContent(
                list = channels,
                currentIdx = initialHighlight,
                xc = xc,
                activity = this,
                ids = ids,
                names = names,
                logos = logos,
            )
        }
    }

    private fun makeXtreamOrNull(): XtreamClient? {
        // Credentials are read on each call. Any blank value gives null, which makes channel
        // switching, the banners and the guide do nothing.
        val prefs = getSharedPreferences("dalnorel-native", MODE_PRIVATE)
        val server = prefs.getString("xtream_server", "").orEmpty()
        val user = prefs.getString("xtream_user", "").orEmpty()
        val pass = prefs.getString("xtream_pass", "").orEmpty()
        return if (server.isNotBlank() && user.isNotBlank() && pass.isNotBlank())
            XtreamClient(server, user, pass) else null
    }

    // -----------------------------
    // Track selection menus (Audio / Subs)
    // -----------------------------
    private fun showAudioMenu() {
        val p = player ?: return
        val tracks = p.currentTracks
        var grp: Tracks.Group? = null
        // Only checks that an audio group exists; the dialog itself lists the tracks from the
        // player.
        for (g in tracks.groups) if (g.type == C.TRACK_TYPE_AUDIO) { grp = g; break }
        if (grp == null) {
            Toast.makeText(this, "Aucune piste audio détectée", Toast.LENGTH_SHORT).show()
            return
        }
        // Adaptive and multiple selections are off, so picking a track replaces any previous
        // choice.
        try {
            val dlg = TrackSelectionDialogBuilder(
                this,
                "Piste audio",
                p,
                C.TRACK_TYPE_AUDIO
            )
                .setAllowAdaptiveSelections(false)
                .setAllowMultipleOverrides(false)
                .setShowDisableOption(false)
                .build()
            dlg.show()
        } catch (e: Exception) {
            Log.e(TAG, "audio dialog failed", e)
        }
    }

    private fun showSubtitleMenu() {
        // Same flow as showAudioMenu, for text tracks.
        val p = player ?: return
        val tracks = p.currentTracks
        var grp: Tracks.Group? = null
        for (g in tracks.groups) if (g.type == C.TRACK_TYPE_TEXT) { grp = g; break }
        if (grp == null) {
            Toast.makeText(this, "Aucun sous-titre disponible", Toast.LENGTH_SHORT).show()
            return
        }
        try {
            // Unlike audio, this dialog offers a disable option, so subtitles can be turned off.
            val dlg = TrackSelectionDialogBuilder(
                this,
                "Sous-titres",
                p,
                C.TRACK_TYPE_TEXT
            )
                .setAllowAdaptiveSelections(false)
                .setAllowMultipleOverrides(false)
                .setShowDisableOption(true)
                .build()
            dlg.show()
        } catch (e: Exception) {
            Log.e(TAG, "subtitle dialog failed", e)
        }
    }

    // -----------------------------
    // Speed / Ratio / SubtitleSize / AudioOffset
    // -----------------------------
    private fun showSpeedMenu() {
        // The index is stored first, so reopening the menu preselects the chosen speed.
        AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
            .setTitle("Vitesse de lecture")
            .setSingleChoiceItems(speedLabels, speedIdx) { dialog, which ->
                speedIdx = which
                val rate = speeds[speedIdx]
                player?.let { it.playbackParameters = PlaybackParameters(rate) }
                Toast.makeText(this, "Vitesse: ${speedLabels[which]}", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }
            .show()
    }

    private fun showRatioMenu() {
        AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
            .setTitle("Format d'image")
            .setSingleChoiceItems(ratioLabels, ratioIdx) { dialog, which ->
                ratioIdx = which
                // initPlayer also reapplies this mode, so it persists across rebuilds.
                playerView.resizeMode = ratios[ratioIdx]
                Toast.makeText(this, "Format: ${ratioLabels[which]}", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }
            .show()
    }

    private fun showSubtitleSizeMenu() {
        AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
            .setTitle("Taille des sous-titres")
            .setSingleChoiceItems(subSizeLabels, subSizeIdx) { dialog, which ->
                subSizeIdx = which
                // Apply fractional text size to subtitle view (SubtitleView in PlayerView)
                try {
                    // The base fraction times the multiplier, as a share of the view height. For
                    // example, XL gives 0.0533 × 1.5 ≈ 0.080.
                    playerView.subtitleView?.setFractionalTextSize(
                        (0.0533f * subSizes[subSizeIdx])
                    )
                } catch (_: Exception) {
                }
                Toast.makeText(this, "Taille: ${subSizeLabels[which]}", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }
            .show()
    }

    private fun showAudioOffsetMenu() {
        AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
            .setTitle("Décalage audio")
            .setSingleChoiceItems(audioOffsetLabels, audioOffsetIdx) { dialog, which ->
                audioOffsetIdx = which
                // Only the index changes here; the audio sink built in initPlayer reads it for
                // each buffer, so the shift applies to the running player.
                runCatching {
                    Toast.makeText(this, "Décalage audio: ${audioOffsetLabels[which]}", Toast.LENGTH_SHORT).show()
                }
                dialog.dismiss()
            }
            .show()
    }

    // -----------------------------
    // Menu Options (pause)
    // -----------------------------
    private fun showOptionsMenu() {
        // Positions must match the when branches below, index for index.
        val items = arrayOf(
            "Piste audio",
            "Sous-titres (choix)",
            "Taille sous-titres",
            "Vitesse de lecture",
            "Format d'image",
            "Décalage audio",
            "Passer générique (+90s)"
        )
        AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
            .setTitle("Options")
            .setItems(items) { _, which ->
                when (which) {
                    0 -> showAudioMenu()
                    1 -> showSubtitleMenu()
                    2 -> showSubtitleSizeMenu()
                    3 -> showSpeedMenu()
                    4 -> showRatioMenu()
                    5 -> showAudioOffsetMenu()
                    6 -> skipIntro()
                }
            }
            .show()
    }

    private fun skipIntro() {
        val p = player ?: return
        // Capped 5 s before the end when the duration is known. For example, position 3 540 000 in
        // a 3 600 000 ms item gives min(3 630 000, 3 595 000) = 3 595 000. With an unknown
        // duration the cap is Long.MAX_VALUE minus 5 000, so there is no real limit.
        val target = (p.currentPosition + 90_000).coerceAtMost(
            (if (p.duration > 0) p.duration else Long.MAX_VALUE) - 5_000
        )
        p.seekTo(target)
        Toast.makeText(this, "Générique passé (+90s)", Toast.LENGTH_SHORT).show()
    }

    // -----------------------------
    // Key handling
    // -----------------------------
    //
    // dispatchKeyEvent runs before focus dispatch — it's where a press-and-hold
    // can be told apart from a tap for the OK keys (DPAD_CENTER, ENTER, NUMPAD_ENTER).
    //
    // Contract:
    //   • ACTION_DOWN starts a 500ms timer (or a key repeat fires first). Either
    //     way the top bar is toggled, unless the channel guide is open.
    //   • ACTION_UP before that, with no top bar, guide or controller shown →
    //     toggles play/pause and shows the controller.
    //   • Otherwise the key flows to normal handling.
    //
    override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean {
        // Only the three OK codes are intercepted; every other key goes straight to super and on
        // to onKeyDown.
        when (event.keyCode) {
            android.view.KeyEvent.KEYCODE_DPAD_CENTER,
            android.view.KeyEvent.KEYCODE_ENTER,
            android.view.KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                when (event.action) {
                    android.view.KeyEvent.ACTION_DOWN -> {
                        // First DOWN of a press: clears the hold flag and arms the 500 ms hold
                        // timer.
                        if (event.repeatCount == 0) {
                            okDownConsumedAsLong = false
                            val r = Runnable {
                                okDownConsumedAsLong = true
                                // okHandler already runs on the main looper, so runOnUiThread runs
                                // the block immediately.
                                runOnUiThread {
                                    if (guideOverlayView != null) return@runOnUiThread
                                    if (topBarVisible) hideTopBar() else showTopBar()
                                }
                            }
                            okHandler.postDelayed(r, 500)
                            okLongPressRunnable = r
                        } else if (event.repeatCount >= 2 && !okDownConsumedAsLong) {
                            okLongPressRunnable?.let { okHandler.removeCallbacks(it) }
                            okLongPressRunnable = null
                            okDownConsumedAsLong = true
                            if (guideOverlayView == null) {
                                if (topBarVisible) hideTopBar() else showTopBar()
                            }
                            return true
                        }
                        // The first DOWN still passes on, so a focused button or the controller
                        // also sees the press.
                        return super.dispatchKeyEvent(event)
                    }
                    android.view.KeyEvent.ACTION_UP -> {
                        // Any UP cancels a timer that has not fired yet, which is what makes the
                        // press a tap.
                        okLongPressRunnable?.let { okHandler.removeCallbacks(it) }
                        okLongPressRunnable = null
                        // A hold already toggled the bar, so the UP is swallowed rather than
                        // treated as a tap as well.
                        if (okDownConsumedAsLong) {
                            okDownConsumedAsLong = false
                            return true
                        }
                        // Short tap with nothing shown: toggle play/pause and show the controller.
                        if (!topBarVisible && guideOverlayView == null &&
                            !playerView.isControllerFullyVisible) {
                            // A tap only toggles playback when nothing is shown. With the
                            // controller or bar up, the key goes to the focused control instead.
                            player?.let { if (it.isPlaying) it.pause() else it.play() }
                            playerView.showController()
                            return true
                        }
                        // Passes the UP on when the tap was not used for play/pause.
                        return super.dispatchKeyEvent(event)
                    }
                    else -> return super.dispatchKeyEvent(event)
                }
            }
            else -> return super.dispatchKeyEvent(event)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // BACK: a held BACK returns home; otherwise close the top bar or the
        // guide if one is up, else exit.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Hard exit on long-BACK first, so a held remote also escapes.
            if (event.repeatCount >= 2) {
                // Reached once BACK has auto-repeated at least twice. CLEAR_TOP returns to an
                // existing home activity instead of stacking a new one.
                startActivity(
                    Intent(this, NativeHomeActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                )
                finish()
                return true
            }
            when {
                // Checked in order: an open bar closes first, then the guide; only with neither
                // open does BACK start tracking for exit.
                topBarVisible -> { hideTopBar(); return true }
                guideOverlayView != null -> {
                    removeOverlay(guideOverlayView)
                    guideOverlayView = null
                    return true
                }
                // Exit on release, so a held BACK reaches the return home above.
                else -> { event.startTracking(); return true }
            }
        }

        // While the top bar or guide is up, keys flow to their focus chain.
        if (topBarVisible) {
            // Any key while the bar is up restarts its 8 s countdown.
            scheduleTopBarAutoHide()
            return super.onKeyDown(keyCode, event)
        }
        // The guide overlay handles its own navigation through the focus chain.
        if (guideOverlayView != null) return super.onKeyDown(keyCode, event)

        // Play/pause media key
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            // Shows the controller so the new play/pause state is visible.
            player?.let { if (it.isPlaying) it.pause() else it.play() }
            playerView.showController()
            return true
        }

        // ▲ — next channel, ▼ — previous channel
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP ||
            keyCode == KeyEvent.KEYCODE_CHANNEL_UP ||
            keyCode == KeyEvent.KEYCODE_PAGE_UP
        ) {
            // Consumed even for VOD or without a known current channel, where switchLiveChannel
            // returns without doing anything.
            switchLiveChannel(1)
            return true
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
            keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN ||
            keyCode == KeyEvent.KEYCODE_PAGE_DOWN
        ) {
            switchLiveChannel(-1)
            return true
        }

        // A bouquet decides whether digits zap and whether LEFT and RIGHT change channel or seek.
        val hasBouquet = intent.getIntArrayExtra(EXTRA_LIVE_CHANNEL_IDS)?.isNotEmpty() == true

        // Digit buffer — absolute numeric zap (0–9 → channel number)
        if ((keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 ||
             keyCode in KeyEvent.KEYCODE_NUMPAD_0..KeyEvent.KEYCODE_NUMPAD_9) && hasBouquet
        ) {
            // KEYCODE_0..9 lie below the numpad codes, so testing ≤ KEYCODE_9 selects the top-row
            // formula.
            val digit = if (keyCode <= KeyEvent.KEYCODE_9) keyCode - KeyEvent.KEYCODE_0
                        else keyCode - KeyEvent.KEYCODE_NUMPAD_0
            // A fifth digit is dropped but still restarts the timer. For example, 1, 2, 3 pressed
            // within 1.5 s of each other zaps to 123, 1.5 s after the 3.
            if (digitBuffer.length < 4) digitBuffer += digit.toString()
            digitRunnable?.let { okHandler.removeCallbacks(it) }
            Toast.makeText(this, "Chaîne $digitBuffer…", Toast.LENGTH_SHORT).show()
            val r = Runnable {
                val num = digitBuffer.toIntOrNull()
                digitBuffer = ""
                if (num != null) zapToChannelNumber(num)
            }
            okHandler.postDelayed(r, 1500)
            digitRunnable = r
            return true
        }

        // ► — last channel (live) OR seek +180s (VOD)
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // With a bouquet, RIGHT means last channel and LEFT previous channel, so seeking with
            // these keys is only available without one.
            if (hasBouquet) { switchToLastChannel(); return true }
            else {
                player?.let {
                    // +180 s, capped at the duration when it is known. For example, at 100 s of a
                    // 200 s item the player seeks to 200 s.
                    it.seekTo((it.currentPosition + 180_000L).coerceAtMost(if (it.duration > 0) it.duration else Long.MAX_VALUE))
                }
                return true
            }
        }
        // ◄ — previous channel (live) OR seek -180s (VOD)
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (hasBouquet) { switchLiveChannel(-1); return true }
            else {
                player?.let {
                    // Clamped at 0, so a jump back from 60 s lands at the start.
                    it.seekTo((it.currentPosition - 180_000L).coerceAtLeast(0L))
                }
                return true
            }
        }

        // Guide — channel guide
        if (keyCode == KeyEvent.KEYCODE_GUIDE || keyCode == KeyEvent.KEYCODE_TV_INPUT) {
            // Toggles, so the same key closes an open guide.
            showChannelGuide()
            return true
        }

        // Colour keys
        when (keyCode) {
            // Colour keys are skipped while the bar or guide is open, because onKeyDown returns
            // earlier in that case.
            KeyEvent.KEYCODE_PROG_RED -> {
                showAudioMenu(); return true
            }
            KeyEvent.KEYCODE_PROG_GREEN -> {
                showSubtitleMenu(); return true
            }
            KeyEvent.KEYCODE_PROG_BLUE -> {
                showRatioMenu(); return true
            }
        }

        // MENU / INFO — options
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_INFO) {
            showOptionsMenu()
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Pairs with startTracking in onKeyDown: BACK finishes on release only when the press was
        // tracked and not cancelled.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking && !event.isCanceled) { finish(); return true }
        return super.onKeyUp(keyCode, event)
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        return super.onKeyLongPress(keyCode, event)
    }

    // -----------------------------
    // Lifecycle
    // -----------------------------
    override fun onPause() {
        super.onPause()
        // Saves before pausing, so the stored position is the last one reached while playing.
        saveCurrentPosition()
        player?.pause()
    }

    override fun onDestroy() {
        // Saves while the player still exists; it is released only near the end of this method.
        saveCurrentPosition()
        previewJob?.cancel()
        // Cancels the save loop, the preview fetch and any transcode or auto-next coroutine still
        // running.
        scope.cancel()
        // Nulled after recycling, so any later showPreviewAt returns early instead of reading a
        // recycled sheet.
        spriteBitmap?.recycle()
        spriteBitmap = null
        try {
            // unregisterReceiver throws if the receiver is not registered; that is ignored.
            wpSyncReceiver?.let { unregisterReceiver(it) }
        } catch (_: Exception) {}
        wpSyncReceiver = null
        removeOverlay(epgBannerView); epgBannerView = null
        removePartyTilesOverlay()
        removeOverlay(guideOverlayView); guideOverlayView = null
        zapInfoShowing.value = false
        removeOverlay(zapInfoView); zapInfoView = null
        stopVodDurUpdates()
        removeOverlay(durationOverlayView); durationOverlayView = null
        // Released last, after the overlays that may still refer to it have been removed.
        player?.release()
        player = null
        super.onDestroy()
    }

    /** Show a 48dp progress spinner at the bottom-left of the player while reconnecting. */
    internal fun showReconnectSpinner() {
        // Prevents stacking spinners. reconnectSpinner is only set inside the posted block.
        if (reconnectSpinner != null) return   // already showing
        runOnUiThread {
            val spinner = android.widget.ProgressBar(this).apply {
                isIndeterminate = true
                indeterminateTintList = android.content.res.ColorStateList.valueOf(0xFFFFFFFF.toInt())
            }
            // 48 dp in pixels, with 12 px padding on each side of the backdrop.
            val size = (48 * resources.displayMetrics.density).toInt()
            val pad = 12
            val container = FrameLayout(this).apply {
                setBackgroundColor(0x88000000.toInt())
                setPadding(pad, pad, pad, pad)
                addView(spinner, FrameLayout.LayoutParams(size, size))
            }
            reconnectSpinner = container
            // Anchored bottom-left with 40 px margins, away from the party tiles in the
            // bottom-right corner.
            addContentView(container, FrameLayout.LayoutParams(
                size + pad * 2, size + pad * 2,
                Gravity.BOTTOM or Gravity.START,
            ).apply { bottomMargin = 40; leftMargin = 40 })
        }
    }

    /** Dismiss the reconnect spinner. */
    internal fun hideReconnectSpinner() {
        val sp = reconnectSpinner
        if (sp == null) return
        // Cleared at once, so a later showReconnectSpinner can add a new spinner while this
        // removal is still queued on the UI thread.
        reconnectSpinner = null
        runOnUiThread { (sp.parent as? ViewGroup)?.removeView(sp) }
    }

}
