/*
 * Gives page script in the WebView a native API under NAME. The player and native-home calls hand
 * their work to the activity's UI thread, while saveCredentials writes straight to
 * SharedPreferences from the calling thread. getVersion and isAvailable return constants the page
 * can use to detect the bridge.
 */
package com.dalnorel.androidtv

import android.content.Context
import android.content.Intent
import android.util.Log
import android.webkit.JavascriptInterface

/**
 * JS↔Java bridge exposed to the webview as `window.DalnorelBridge.*`.
 *
 * IMPORTANT: @JavascriptInterface methods run on a binder thread, never the
 * UI thread. UI work must use activity.runOnUiThread { ... }.
 */
class DalnorelJsBridge(private val activity: MainActivity) {

    /**
     * These constants are not private, so other code can read the stored credentials using the
     * same preferences file and keys.
     */
    companion object {
        const val PREFS = "dalnorel-native"
        const val K_SERVER = "xtream_server"
        const val K_USER = "xtream_user"
        const val K_PASS = "xtream_pass"
        const val NAME = "DalnorelBridge"
        private const val TAG = "DalnorelJsBridge"
    }

    /**
     * This overload passes a duration of 0 to the four-argument version.
     */
    @JavascriptInterface
    fun openPlayer(url: String, title: String, poster: String?) =
        openPlayer(url, title, poster, 0L)

    @JavascriptInterface
    fun openPlayer(url: String, title: String, poster: String?, durationMs: Long) {
        Log.i(TAG, "openPlayer url=${url.take(120)} title=$title durationMs=$durationMs")
        activity.runOnUiThread {
            activity.openNativePlayer(url, title, poster, durationMs)
        }
    }

    /**
     * All three values go into one editor and one apply, so they are written together. apply saves
     * to disk asynchronously.
     */
    @JavascriptInterface
    fun saveCredentials(server: String, user: String, pass: String) {
        Log.i(TAG, "saveCredentials server=$server user=$user")
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(K_SERVER, server)
            .putString(K_USER, user)
            .putString(K_PASS, pass)
            .apply()
    }

    @JavascriptInterface
    fun openNativeHome() {
        Log.i(TAG, "openNativeHome called")
        activity.runOnUiThread {
            val intent = Intent(activity, NativeHomeActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(intent)
        }
    }

    @JavascriptInterface
    fun getVersion(): String = "2"

    @JavascriptInterface
    fun isAvailable(): Boolean = true
}
