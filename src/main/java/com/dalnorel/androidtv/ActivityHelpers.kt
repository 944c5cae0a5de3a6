package com.dalnorel.androidtv

import android.app.Activity
import android.content.Context
import android.content.Intent

/** Keep-screen-on and immersive flags, as NativeHomeActivity sets them before setContent. */
@Suppress("DEPRECATION")
fun makeFullscreen(activity: Activity) {
    activity.window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    activity.window.decorView.systemUiVisibility = (
        android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        or android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
        or android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    )
}

/**
 * Client built from the saved credentials. When one is blank, LoginActivity is started, the
 * activity finishes and null is returned.
 */
fun makeXtreamOrRedirect(activity: Activity): XtreamClient? {
    val prefs = activity.getSharedPreferences("dalnorel-native", Context.MODE_PRIVATE)
    val server = prefs.getString("xtream_server", "").orEmpty()
    val user = prefs.getString("xtream_user", "").orEmpty()
    val pass = prefs.getString("xtream_pass", "").orEmpty()
    if (server.isBlank() || user.isBlank() || pass.isBlank()) {
        activity.startActivity(Intent(activity, LoginActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        })
        activity.finish()
        return null
    }
    return XtreamClient(server, user, pass)
}
