/*
 * Tests the JavaScript bridge that the web-based main activity gives its page. Before each test,
 * the activity is built and the web view is checked to have loaded the StandIn root address. The
 * bridge object registered under DalnorelJsBridge.NAME is then taken, and the tests call its
 * methods directly as the page would. After the calls that start an activity, the main looper is
 * idled before the started intent is read.
 */
package com.dalnorel.androidtv

import android.content.Context
import android.os.Looper
import android.webkit.WebView
import com.dalnorel.stubs.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    private lateinit var bridge: DalnorelJsBridge

    @Before
    fun open() {
        System.setProperty("dalnorel.backend", StandIn.start())
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = activity.findViewById<WebView>(R.id.webView)
        // StandIn.start() is called again to build the expected address, so the check relies on it
        // giving the same host and port as the earlier call.
        assertEquals("http://${StandIn.start()}/", shadowOf(web).lastLoadedUrl)
        bridge = shadowOf(web).getJavascriptInterface(DalnorelJsBridge.NAME) as DalnorelJsBridge
    }

    @Test
    fun openPlayerStartsThePlayerWithTheDurationOnlyWhenKnown() {
        bridge.openPlayer("http://h/movie/u/p/1.mp4", "Film", "http://h/p.png", 5_400_000L)
        shadowOf(Looper.getMainLooper()).idle()
        val withDuration = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, withDuration.component?.className)
        assertEquals("http://h/movie/u/p/1.mp4", withDuration.getStringExtra("url"))
        assertEquals("Film", withDuration.getStringExtra("title"))
        assertEquals("http://h/p.png", withDuration.getStringExtra("poster"))
        // 5,400,000 ms is 90 minutes, passed through unchanged as a long extra.
        assertEquals(5_400_000L, withDuration.getLongExtra("durationMs", 0L))

        // Without a duration argument no durationMs extra is added at all, rather than a zero.
        bridge.openPlayer("http://h/movie/u/p/2.mp4", "Autre", null)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(shadowOf(activity).nextStartedActivity.hasExtra("durationMs"))
    }

    @Test
    fun savedCredentialsLetTheNativeHomePassItsLoginCheck() {
        // The preference is read right after the call, with no looper idle, so the bridge stores
        // it before returning.
        bridge.saveCredentials(StandIn.panelUrl, StandIn.USER, StandIn.PASS)
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("dalnorel-native", Context.MODE_PRIVATE)
        assertEquals(StandIn.USER, prefs.getString("xtream_user", null))
        val home = Robolectric.buildActivity(NativeHomeActivity::class.java).setup().get()
        // No own profile yet: past the login check, the home sends the user to profile setup.
        assertEquals(ProfilesActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
    }

    @Test
    fun openNativeHomeStartsTheHome() {
        bridge.openNativeHome()
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(NativeHomeActivity::class.java.name, next.component?.className)
        // Only the NEW_TASK bit is checked; other flags may be set as well.
        assertTrue(next.flags and android.content.Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
