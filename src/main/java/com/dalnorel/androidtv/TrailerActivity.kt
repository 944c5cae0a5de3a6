/*
 * Opens a YouTube video, whose id arrives in the launching intent, in another installed player
 * app, and otherwise offers an install prompt or in-app playback. onCreate first tries the
 * packages in SMARTTUBE_PACKAGES, then scans all installed apps by package name or label, and
 * finishes as soon as one of them accepts the ACTION_VIEW watch URL. When none does, a dialog lets
 * the user launch a DOWNLOADER_PACKAGES app or its web page, start in-app playback with ExoPlayer,
 * or close the activity. The player and status label exist only on the in-app path and are kept in
 * fields so listener callbacks, onPause and onDestroy can reach them.
 */
package com.dalnorel.androidtv

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView

/**
 * Trailer player — SmartTube ONLY, no YouTube fallback.
 *
 *   1. Find a SmartTube package already installed.
 *      → Yes  : launch it, close.
 *      → No   : show in-app Dialog with the Downloader code (28544)
 *               so the user can install SmartTube Next free.
 *   2. The "Lire dans l'app" button on that Dialog falls back to the
 *      in-app ExoPlayer (server proxy) in case the user does not want
 *      to install anything.
 */
class TrailerActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "Trailer"
        /**
         * Intent extra key under which callers pass the video id; without it onCreate finishes at
         * once.
         */
        const val EXTRA_VIDEO_ID = "videoId"

        /**
         * Checked in this order by findInstalledPackage, so the first installed entry wins.
         */
        private val SMARTTUBE_PACKAGES = listOf(
            "com.teamsmart.videomanager.tv",
            "com.liskovsoft.smarttubetv.beta",
            "com.liskovsoft.smarttubetv",
        )

        /**
         * Apps offered by the install dialog; whether any of them is present changes the dialog's
         * message and positive button.
         */
        private val DOWNLOADER_PACKAGES = listOf(
            "com.esexploration.downloader.aftvnews.shared",
            "com.aftvnews.downloader",
        )
    }

    /**
     * Non-null only after the in-app path has started; released and cleared in onDestroy.
     */
    private var player: ExoPlayer? = null
    /**
     * Overlay label shown while loading and reused for error text; cleared in onDestroy so that
     * label updates posted late do nothing.
     */
    private var statusText: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the screen on while this activity is in front, including during in-app playback.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Immersive sticky mode hides the status and navigation bars; a swipe shows them only
        // briefly.
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )

        val videoId = intent.getStringExtra(EXTRA_VIDEO_ID)
        // A missing extra ends the activity with nothing shown; an empty string is not caught here
        // and goes on to the launch attempts.
        if (videoId == null) {
            finish(); return
        }

        Log.i(TAG, "Trailer videoId=$videoId — opening in SmartTube ONLY (no YouTube fallback)")

        // 1) SmartTube déjà installé (connu) ?
        val installedKnown = findInstalledPackage(SMARTTUBE_PACKAGES)
        // The package must be present and must also accept the intent. If it refuses, control
        // falls through to the broader scan, which may match the same package again:
        // com.teamsmart.videomanager.tv also matches video.?manager.
        if (installedKnown != null && launchSmartTube(installedKnown, videoId)) {
            Log.i(TAG, "Launched SmartTube (known pkg $installedKnown)")
            finish(); return
        }

        // 2) Fallback: scan large pour n'importe quel package qui ressemble à SmartTube
        //    (l'utilisateur a pu installer SmartTube avec un autre package ID)
        val discovered = findAnySmartTubePackage()
        if (discovered != null && launchSmartTube(discovered, videoId)) {
            Log.i(TAG, "Launched SmartTube (discovered pkg $discovered)")
            finish(); return
        }

        // 3) Pas de SmartTube → dialog d'installation Downloader.
        //    Le bouton "Lire dans l'app" y ajoute aussi un fallback built-in.
        Log.w(TAG, "SmartTube not found anywhere on this device — prompting install")
        // The activity stays open with no content view of its own; what happens next depends on
        // the dialog button.
        showInstallSmartTubeDialog(videoId)
    }

    /**
     * Scan every installed app for one whose package name OR label matches
     * "smarttube" / "smart_tube" / "video manager" / "liskovsoft" (case-insensitive)
     * — catches builds of SmartTube with another package ID.
     */
    private fun findAnySmartTubePackage(): String? {
        return try {
            val pm = packageManager
            // Flags 0 requests basic package info only; labels are loaded one by one below, and
            // only for packages whose names did not already match.
            val installed = pm.getInstalledPackages(0)
            // video.?manager allows one optional character between the words, so videomanager,
            // video_manager and video manager all match.
            val matchRegex = Regex("smarttube|smart_tube|video.?manager|liskovsoft", RegexOption.IGNORE_CASE)
            installed.firstOrNull { pi ->
                val pn = pi.packageName ?: return@firstOrNull false
                if (matchRegex.containsMatchIn(pn)) return@firstOrNull true
                // A missing applicationInfo gives an empty label, which the regex cannot match.
                val label = pi.applicationInfo?.loadLabel(pm)?.toString() ?: ""
                matchRegex.containsMatchIn(label)
            }?.packageName?.also {
                Log.i(TAG, "Discovered SmartTube-like package: $it")
            }
        } catch (e: Exception) {
            Log.w(TAG, "getInstalledPackages failed: ${e.message}")
            null
        }
    }

    private fun findInstalledPackage(packages: List<String>): String? {
        val pm = packageManager
        // Returns the first listed package that getPackageInfo resolves; only
        // NameNotFoundException is swallowed, and other exceptions reach the caller.
        for (pkg in packages) {
            try {
                pm.getPackageInfo(pkg, 0)
                return pkg
            } catch (_: PackageManager.NameNotFoundException) {
            }
        }
        return null
    }

    /**
     * Launch the given SmartTube package directly with ACTION_VIEW on the
     * YouTube watch URL of the video.
     */
    private fun launchSmartTube(pkg: String, videoId: String): Boolean {
        val url = "https://www.youtube.com/watch?v=$videoId"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            // setPackage limits resolution to this one app, so no chooser appears, and a package
            // without a matching activity throws ActivityNotFoundException.
            setPackage(pkg)
            // NEW_TASK starts the other app in its own task rather than on top of this one.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Returns true only when startActivity did not throw; every failure is logged and returns
        // false so the caller tries the next step.
        return try {
            startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "SmartTube package $pkg refused intent — falling back")
            false
        } catch (e: Exception) {
            Log.w(TAG, "SmartTube launch failed: ${e.message}")
            false
        }
    }

    /**
     * Modal dialog explaining how to install SmartTube Next via Downloader.
     * Three actions:
     *  - Open Downloader (or install page) → finish()
     *  - Watch in-app                       → fallback proxy ExoPlayer
     *  - Cancel                             → finish()
     */
    private fun showInstallSmartTubeDialog(videoId: String) {
        // Checked once when the dialog is built; openDownloaderOrPage checks again when the button
        // is pressed.
        val downloaderInstalled = findInstalledPackage(DOWNLOADER_PACKAGES) != null
        // The first text assumes a DOWNLOADER_PACKAGES app is present; the second asks the user to
        // install one first.
        val msg = if (downloaderInstalled)
            "Pour lire les bandes-annonces YouTube en plein écran sur ta TV, installe SmartTube Next (gratuit).\n\n" +
                    "1) On va ouvrir l'app Downloader (déjà installée)\n" +
                    "2) Tape le code  28544  dans la case « Enter a URL or Search Term »\n" +
                    "3) Appuie sur « Go » → l'APK SmartTube se télécharge\n" +
                    "4) Installe-le, et reviens cliquer sur la bande-annonce — ça s'ouvre direct dans SmartTube"
        else
            "Pour lire les bandes-annonces YouTube en plein écran sur ta TV, installe SmartTube Next (gratuit).\n\n" +
                    "Étape 1 : installe d'abord l'app « Downloader » depuis le Play Store / store de ta TV.\n\n" +
                    "Étape 2 : ouvre Downloader, tape le code  28544  et appuie sur Go.\n\n" +
                    "Étape 3 : installe l'APK SmartTube. Reviens ici, clique sur la bande-annonce — ça s'ouvre direct dans SmartTube."

        // Button clicks dismiss the dialog, and back cancels it, which the cancel listener turns
        // into finish(). Only the neutral button keeps the activity alive.
        AlertDialog.Builder(this)
            .setTitle("Installer SmartTube — code Downloader 28544")
            .setMessage(msg)
            .setPositiveButton(if (downloaderInstalled) "Ouvrir Downloader" else "Ouvrir page de Downloader") { _, _ ->
                openDownloaderOrPage()
                // finish() runs right after the launch attempt, whether or not that attempt
                // succeeded.
                finish()
            }
            .setNeutralButton("Lire dans l'app") { _, _ ->
                setupInAppPlayer(videoId)
            }
            .setNegativeButton("Annuler") { _, _ ->
                finish()
            }
            .setCancelable(true)
            .setOnCancelListener { finish() }
            .create()
            .show()
    }

    /** Tente d'ouvrir Downloader (app installée). Sinon ouvre sa page web. */
    private fun openDownloaderOrPage() {
        val installed = findInstalledPackage(DOWNLOADER_PACKAGES)
        if (installed != null) {
            try {
                val intent = packageManager.getLaunchIntentForPackage(installed)
                // getLaunchIntentForPackage returns null for an app without a launcher activity;
                // that case falls through to the web page, as does a thrown exception.
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent); return
                }
            } catch (e: Exception) {
                Log.w(TAG, "launch Downloader failed: ${e.message}")
            }
        }
        // Sinon → page web de Downloader
        try {
            val openPage = Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.aftvnews.com/downloader/")).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // A failure here is only logged; the caller still finishes the activity.
            startActivity(openPage)
        } catch (e: Exception) {
            Log.w(TAG, "Cannot open install page: ${e.message}")
        }
    }

    private fun tryYouTubeApp(videoId: String): Boolean {
        val ytIntent = Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:$videoId")).apply {
            putExtra("force_fullscreen", true)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            startActivity(ytIntent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    private fun tryWebIntent(videoId: String): Boolean {
        val webUrl = "https://m.youtube.com/watch?v=$videoId"
        val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            startActivity(webIntent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    /**
     * Fallback : lecture in-app via notre proxy backend.
     * Layout = PlayerView full screen + label de statut centré.
     */
    private fun setupInAppPlayer(videoId: String) {
        // Views are built in code and replace the empty window that remained while the dialog was
        // shown.
        val container = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
        }
        val playerView = PlayerView(this).apply {
            useController = true
            setBackgroundColor(Color.BLACK)
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
        }
        // The player fills the container; the label is added after it so it draws on top.
        container.addView(playerView)

        val label = TextView(this).apply {
            text = "⏳ Lecture via le serveur (peut prendre 10 s)…"
            setTextColor(Color.WHITE)
            textSize = 14f
            setPadding(40, 20, 40, 20)
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
            ).apply { gravity = Gravity.CENTER }
        }
        // Kept in the field so the player listener and onDestroy can reach it.
        statusText = label
        container.addView(label)

        setContentView(container)

        // Long timeouts, 45 s to connect and 60 s per read, give the server time to start the
        // stream; cross-protocol redirects let an http URL redirect to https and back.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("Mozilla/5.0 (Linux; Android 11; SM-G991B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120 Mobile Safari/537.36")
            .setConnectTimeoutMs(45_000)
            .setReadTimeoutMs(60_000)
            .setAllowCrossProtocolRedirects(true)

        // The arguments are a 5 s minimum buffer, a 30 s maximum buffer, 0.5 s buffered before
        // first playback and 1.5 s after a rebuffer, so playback begins after half a second of
        // media.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(5_000, 30_000, 500, 1_500)
            .build()

        val p = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(httpFactory))
            .setLoadControl(loadControl)
            .build()

        // Attaching the player before preparation lets the PlayerView show buffering and controls
        // from the start.
        playerView.player = p
        // The stream URL is built from the video id and passed through backend before use.
        val mediaUrl = backend("https://media-proxy.example/api/youtube/stream?v=$videoId")
        p.setMediaItem(MediaItem.fromUri(mediaUrl))
        // Set before prepare, so playback starts by itself once the player reaches STATE_READY.
        p.playWhenReady = true
        p.prepare()

        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                when (playbackState) {
                    // READY hides the loading label, and later rebuffering does not show it again.
                    Player.STATE_READY -> {
                        // masquer label dès que la vidéo est prête
                        Handler(Looper.getMainLooper()).post { statusText?.visibility = View.GONE }
                    }
                    Player.STATE_ENDED -> {
                        // Once the video ends, the activity closes 800 ms later.
                        Handler(Looper.getMainLooper()).postDelayed({ finish() }, 800)
                    }
                }
            }
            // On error the label is shown again with the error code name, and the activity stays
            // open until the user presses back.
            override fun onPlayerError(error: PlaybackException) {
                Log.e(TAG, "In-app player error: ${error.errorCodeName}", error)
                Handler(Looper.getMainLooper()).post {
                    statusText?.text = "❌ Lecture impossible\n${error.errorCodeName}"
                    statusText?.visibility = View.VISIBLE
                }
            }
        })

        // Stored last, so onPause and onDestroy see null until this method has built the player.
        player = p
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back / Esc → quit cleanly.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        // Pauses without releasing, so a return to the activity keeps the loaded media and
        // position; errors are ignored.
        try { player?.pause() } catch (_: Exception) {}
    }

    override fun onDestroy() {
        // Release frees the player's decoders and network resources; nulling statusText makes any
        // label update posted after this point do nothing.
        try { player?.release() } catch (_: Exception) {}
        player = null
        statusText = null
        super.onDestroy()
    }
}
