/*
 * Starts the app's background services when the process starts. It first registers
 * ForegroundActivityTracker, then starts three independent threads: one starts RemoteServer and
 * attaches listeners, one enqueues Coil image requests for a logo and genre images, and one
 * restores the disk-cached catalog into InMemoryCatalog. The listeners turn remote key codes into
 * volume changes or synthetic key events, and turn remote text into text committed to the focused
 * view, always on the current foreground activity. The tracker is registered before any thread
 * starts, so the listeners can read its current activity whenever a command arrives. Each thread
 * catches every Throwable and only logs it.
 */
package com.dalnorel.androidtv

import android.app.Application

/**
 * Application entry point.
 *
 * Starts [RemoteServer], preloads genre images and pre-warms the catalog,
 * each on its own background thread.
 */
class DalnorelApp : Application() {
    /**
     * Nothing here waits for the threads, and the three threads run in no fixed order relative to
     * each other.
     */
    override fun onCreate() {
        super.onCreate()
        // Track foreground Activity so RemoteServer can dispatch keys
        // to whatever screen is currently visible.
        registerActivityLifecycleCallbacks(ForegroundActivityTracker)
        // Everything below runs off the main thread and inside a try/catch.
        Thread({
            // Catching Throwable keeps a failure on this worker thread from escaping as an
            // uncaught exception, which would otherwise end the process.
            try { startRemoteServerSafely() } catch (t: Throwable) {
                android.util.Log.w("DalnorelApp", "remote server init failed", t)
            }
        }, "DalnorelApp-remote").start()
        Thread({
            try { preloadGenreImagesSafely() } catch (t: Throwable) {
                android.util.Log.w("DalnorelApp", "genre preload failed", t)
            }
        }, "DalnorelApp-preload").start()
        // Pre-warm the in-memory catalog from disk.
        Thread({
            try { preWarmCatalogFromDisk() } catch (t: Throwable) {
                android.util.Log.w("DalnorelApp", "catalog pre-warm failed", t)
            }
        }, "DalnorelApp-catalog").start()
    }

    /**
     * Restores the catalog only when InMemoryCatalog is not already loaded and the cache holds at
     * least one movie or series, so a cache with only live channels is not restored. Live channels
     * are restored only after VOD data and only when the list is non-empty. A failed live read is
     * ignored, so the restored VOD data stays in place.
     */
    private fun preWarmCatalogFromDisk() {
        if (InMemoryCatalog.isLoaded()) return
        // runCatching turns a read error into null, so a corrupt or missing cache ends the
        // pre-warm quietly instead of reaching the thread's outer catch.
        val data = runCatching { CatalogCache.readAll(this) }.getOrNull() ?: return
        if (data.movies.isEmpty() && data.series.isEmpty()) return
        restoreCachedCatalog(data)
        try {
            val live = CatalogCache.readLive(this)
            if (live != null && live.channels.isNotEmpty()) {
                InMemoryCatalog.setLive(live.channels, live.categories)
            }
        } catch (t: Throwable) { /* ignore */ }
        android.util.Log.i("DalnorelApp", "Catalog pre-warm done — movies=${data.movies.size} series=${data.series.size}")
    }

    /**
     * If RemoteServer.start throws, the method returns and attaches no listeners. The application
     * context is captured once so later AudioManager lookups do not depend on which activity is in
     * front.
     */
    private fun startRemoteServerSafely() {
        val server = try {
            RemoteServer.start(this)
        } catch (t: Throwable) {
            android.util.Log.w("DalnorelApp", "RemoteServer.start failed", t)
            return
        }
        val appCtx = applicationContext
        try {
            server.addListener(object : RemoteServer.Listener {
                // The foreground activity is read once when the key arrives, and the key is
                // dropped if there is none. All handling is posted to that activity's UI thread
                // because views and dispatchKeyEvent must be used on the main thread.
                override fun onKeyCmd(keyCode: Int) {
                    val activity = ForegroundActivityTracker.current
                    if (activity == null) {
                        android.util.Log.w("RemoteDispatch", "key=$keyCode but no foreground activity")
                        return
                    }
                    android.util.Log.i("RemoteDispatch", "key=$keyCode → ${activity.javaClass.simpleName}")
                    activity.runOnUiThread {
                        // The safe cast yields null if the service is unavailable, and then the
                        // volume keys below do nothing.
                        val am = appCtx.getSystemService(android.content.Context.AUDIO_SERVICE)
                            as? android.media.AudioManager
                        // Volume and mute keys change STREAM_MUSIC directly and show the system
                        // volume UI; they are never dispatched as key events. Every other key code
                        // falls to the else branch.
                        when (keyCode) {
                            android.view.KeyEvent.KEYCODE_VOLUME_UP ->
                                am?.adjustStreamVolume(
                                    android.media.AudioManager.STREAM_MUSIC,
                                    android.media.AudioManager.ADJUST_RAISE,
                                    android.media.AudioManager.FLAG_SHOW_UI,
                                )
                            android.view.KeyEvent.KEYCODE_VOLUME_DOWN ->
                                am?.adjustStreamVolume(
                                    android.media.AudioManager.STREAM_MUSIC,
                                    android.media.AudioManager.ADJUST_LOWER,
                                    android.media.AudioManager.FLAG_SHOW_UI,
                                )
                            android.view.KeyEvent.KEYCODE_VOLUME_MUTE ->
                                am?.adjustStreamVolume(
                                    android.media.AudioManager.STREAM_MUSIC,
                                    android.media.AudioManager.ADJUST_TOGGLE_MUTE,
                                    android.media.AudioManager.FLAG_SHOW_UI,
                                )
                            else -> {
                                // Other keys are sent as a synthetic down/up pair from the virtual
                                // keyboard device. Both events are flagged FLAG_FROM_SYSTEM and
                                // FLAG_VIRTUAL_HARD_KEY. The up event's time is 30 ms after the
                                // down event's time; for example, with now = 5000, down is stamped
                                // 5000 and up 5030.
                                try {
                                    val now = android.os.SystemClock.uptimeMillis()

                                    // Channel up/down events go only to the activity's
                                    // dispatchKeyEvent and skip the focused view. The method then
                                    // returns before the general path below.
                                    if (keyCode == android.view.KeyEvent.KEYCODE_CHANNEL_UP ||
                                        keyCode == android.view.KeyEvent.KEYCODE_CHANNEL_DOWN) {
                                        val channelDown = android.view.KeyEvent(now, now,
                                            android.view.KeyEvent.ACTION_DOWN, keyCode, 0, 0,
                                            android.view.KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                                            android.view.KeyEvent.FLAG_FROM_SYSTEM or
                                                android.view.KeyEvent.FLAG_VIRTUAL_HARD_KEY,
                                            android.view.InputDevice.SOURCE_KEYBOARD)
                                        val channelUp = android.view.KeyEvent(now, now + 30,
                                            android.view.KeyEvent.ACTION_UP, keyCode, 0, 0,
                                            android.view.KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                                            android.view.KeyEvent.FLAG_FROM_SYSTEM or
                                                android.view.KeyEvent.FLAG_VIRTUAL_HARD_KEY,
                                            android.view.InputDevice.SOURCE_KEYBOARD)
                                        val handled = activity.dispatchKeyEvent(channelDown) ||
                                            activity.dispatchKeyEvent(channelUp)
                                        android.util.Log.i("RemoteDispatch",
                                            "channel key=$keyCode → handled=$handled")
                                        return@runOnUiThread
                                    }

                                    val down = android.view.KeyEvent(now, now,
                                        android.view.KeyEvent.ACTION_DOWN, keyCode, 0, 0,
                                        android.view.KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                                        android.view.KeyEvent.FLAG_FROM_SYSTEM or
                                            android.view.KeyEvent.FLAG_VIRTUAL_HARD_KEY,
                                        android.view.InputDevice.SOURCE_KEYBOARD)
                                    val up = android.view.KeyEvent(now, now + 30,
                                        android.view.KeyEvent.ACTION_UP, keyCode, 0, 0,
                                        android.view.KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                                        android.view.KeyEvent.FLAG_FROM_SYSTEM or
                                            android.view.KeyEvent.FLAG_VIRTUAL_HARD_KEY,
                                        android.view.InputDevice.SOURCE_KEYBOARD)

                                    // Each event is offered to the focused view first. If there is
                                    // no focused view or it returns false, the event goes to the
                                    // activity. The down and up events are each dispatched in
                                    // their own expression.
                                    val focused = activity.window?.currentFocus
                                    val downHandled = focused?.dispatchKeyEvent(down) == true
                                        || activity.dispatchKeyEvent(down)
                                    val upHandled = focused?.dispatchKeyEvent(up) == true
                                        || activity.dispatchKeyEvent(up)
                                    android.util.Log.i("RemoteDispatch",
                                        "dispatched key=$keyCode → down=$downHandled up=$upHandled focused=${focused?.javaClass?.simpleName}")
                                } catch (t: Throwable) {
                                    // Any failure while building or dispatching events is logged,
                                    // and only this key is lost.
                                    android.util.Log.w("RemoteDispatch", "dispatchKey $keyCode failed", t)
                                }
                            }
                        }
                    }
                }
            })
            server.addTextListener(object : RemoteServer.TextListener {
                override fun onText(text: String) {
                    // Empty text is ignored. Log messages show at most the first 20 or 40
                    // characters of the text.
                    if (text.isEmpty()) return
                    val activity = ForegroundActivityTracker.current ?: run {
                        android.util.Log.w("RemoteDispatch", "text='${text.take(20)}' but no foreground activity")
                        return
                    }
                    activity.runOnUiThread {
                        try {
                            val focused = activity.window?.currentFocus
                            if (focused != null) {
                                val info = android.view.inputmethod.EditorInfo()
                                // Text is committed through the focused view's own
                                // InputConnection, created with a fresh EditorInfo. If the view
                                // offers none, a BaseInputConnection in full-editor mode is used
                                // instead. newCursorPosition 1 places the cursor after the
                                // inserted text.
                                val ic = focused.onCreateInputConnection(info)
                                    ?: android.view.inputmethod.BaseInputConnection(focused, /* fullEditor */ true)
                                val ok = ic.commitText(text, 1)
                                android.util.Log.i("RemoteDispatch",
                                    "text='${text.take(40)}' committed=$ok via ${focused.javaClass.simpleName}")
                            } else {
                                android.util.Log.w("RemoteDispatch", "text but no focused view")
                            }
                        } catch (t: Throwable) {
                            android.util.Log.w("RemoteDispatch", "text inject failed", t)
                        }
                    }
                }
            })
            // Both listeners share one try block, so if adding the key listener throws, the text
            // listener is never attached.
            android.util.Log.i("RemoteDispatch", "RemoteServer key + text listeners attached — cloud WS relay")
        } catch (t: Throwable) {
            android.util.Log.w("DalnorelApp", "remote listener attach failed", t)
        }
    }

    /**
     * The genre codes in this list become image file names. If the Coil loader cannot be obtained,
     * the method returns. Each request has its own try, so one failed request does not stop the
     * rest. enqueue is asynchronous, so this thread ends quickly while Coil fetches in the
     * background.
     */
    private fun preloadGenreImagesSafely() {
        val tops = listOf(
            "action", "animation", "aventure", "comedie", "crime",
            "documentaire", "drame", "fantastique", "horreur",
            "romance", "sciencefiction", "thriller"
        )
        val loader = try {
            coil.Coil.imageLoader(this)
        } catch (t: Throwable) { return }
        try {
            loader.enqueue(
                coil.request.ImageRequest.Builder(this)
                    .data(backend("https://player.example/app-logo.png?v=4"))
                    .build()
            )
        } catch (t: Throwable) { /* ignore */ }
        for (code in tops) {
            try {
                loader.enqueue(
                    coil.request.ImageRequest.Builder(this)
                        .data(backend("https://player.example/genres/$code.jpg?v=3"))
                        .build()
                )
            } catch (t: Throwable) { /* ignore */ }
        }
    }
}
