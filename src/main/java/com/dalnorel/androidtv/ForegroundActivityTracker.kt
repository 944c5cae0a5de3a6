/*
 * Records which Activity is currently resumed, so code outside any Activity can reach the
 * foreground screen through `current`; it only takes effect once registered as lifecycle
 * callbacks.
 */
package com.dalnorel.androidtv

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Keeps the currently resumed Activity, read by the remote key/text dispatch. */
object ForegroundActivityTracker : Application.ActivityLifecycleCallbacks {
    @Volatile var current: Activity? = null
        private set

    override fun onActivityResumed(activity: Activity) { current = activity }
    /**
     * The field is cleared only if the paused Activity is still the stored one. When B resumes
     * before A's pause is delivered, A's pause therefore leaves B in place.
     */
    override fun onActivityPaused(activity: Activity) { if (current === activity) current = null }
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
