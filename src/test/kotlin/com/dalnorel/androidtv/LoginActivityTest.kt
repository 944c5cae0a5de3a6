/*
 * Checks the login screen's two ways to the home screen: a typed server, user and password, and a
 * PIN that matches a saved playlist. Both tests run against the StandIn panel, set up before each
 * test. Both end in homeStartedBy, which waits for a started activity and checks that it is the
 * home with a cleared task and that the login is finishing. saved reads back the three stored
 * values so each test can compare what was persisted.
 */
package com.dalnorel.androidtv

import android.content.Context
import android.content.Intent
import com.dalnorel.stubs.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read fetches the preference values as they are after the login has written
     * them.
     */
    private val saved get() = app.getSharedPreferences("dalnorel-native", Context.MODE_PRIVATE)
        .let { listOf(it.getString("xtream_server", null), it.getString("xtream_user", null), it.getString("xtream_pass", null)) }

    @Before
    fun standIn() { System.setProperty("dalnorel.backend", StandIn.start()) }

    /** Waits for the login to start the home screen (cleared task) and returns that intent. */
    private fun homeStartedBy(login: LoginActivity): Intent {
        assertTrue(settle { shadowOf(login).peekNextStartedActivity() != null })
        val next = shadowOf(login).nextStartedActivity
        assertEquals(NativeHomeActivity::class.java.name, next.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, next.flags)
        assertTrue(login.isFinishing)
        return next
    }

    @Test
    fun manualLoginSavesTheCredentialsAndOpensTheProfileSetup() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The server field gets a trailing space. The later check of saved shows that the stored
        // server keeps the slash but loses the space.
        login.type(1, StandIn.panelUrl + "/ ")
        login.type(2, StandIn.USER)
        // A wrong password first, to show the error text, then the right one on the same screen
        // without rebuilding it.
        login.type(3, "faux")
        login.click("Se connecter")
        assertTrue(settle { "Identifiants incorrects ou serveur inaccessible." in login.texts() })
        login.type(3, StandIn.PASS)
        login.click("Se connecter")
        // The home is built from the login's own intent so it runs its start-up checks; with no
        // profile yet it goes on to profile setup.
        val home = Robolectric.buildActivity(NativeHomeActivity::class.java, homeStartedBy(login)).setup().get()
        assertEquals(listOf(StandIn.panelUrl + "/", StandIn.USER, StandIn.PASS), saved)
        val next = shadowOf(home).nextStartedActivity
        assertEquals(ProfilesActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("setupMode", false))
    }

    @Test
    fun aStoredPlaylistPinLogsInAndAnUnknownPinShowsItsError() {
        PlaylistStore.add(app, name = "Salon", server = StandIn.panelUrl, user = StandIn.USER, pass = StandIn.PASS, pin = "4321")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // No account is built in: a code that no saved list carries is unknown.
        login.type(0, "2609")
        assertTrue("PIN inconnu — définis-en un dans Réglages → Listes IPTV" in login.texts())
        // A code containing a letter gets the same unknown-PIN error, the masked field text stays
        // shown, and nothing has been started yet.
        login.type(0, "99a99")
        assertTrue("PIN inconnu — définis-en un dans Réglages → Listes IPTV" in login.texts())
        assertTrue("• • • •" in login.texts())
        assertTrue(shadowOf(login).peekNextStartedActivity() == null)
        login.type(0, "4321")
        homeStartedBy(login)
        // Logging in by PIN copies that playlist's server, user and password into the preferences,
        // here with no trailing slash.
        assertEquals(listOf(StandIn.panelUrl, StandIn.USER, StandIn.PASS), saved)
    }
}
