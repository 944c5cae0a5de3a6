package com.dalnorel.androidtv

import android.content.Context

/** PIN storage for adult items. */
object AdultPinStore {
    private const val PREFS = "dalnorel-pin"
    private const val K_PIN = "adult_pin"

    /** Session-only unlock — when true, adult items pass even without verifying
     *  a PIN for this launch. Resets when the app process dies. Defaults to false. */
    @Volatile
    var sessionUnlocked: Boolean = false

    /**
     * A stored blank PIN counts as not set.
     */
    fun isSet(ctx: Context): Boolean {
        val v = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(K_PIN, null)
        return !v.isNullOrBlank()
    }

    fun set(ctx: Context, pin: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(K_PIN, pin).apply()
    }

    /**
     * A matching PIN also sets sessionUnlocked, which then stays true until the process dies.
     */
    fun verify(ctx: Context, pin: String): Boolean {
        val saved = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(K_PIN, null)
        val ok = saved == pin
        if (ok) sessionUnlocked = true
        return ok
    }
}
