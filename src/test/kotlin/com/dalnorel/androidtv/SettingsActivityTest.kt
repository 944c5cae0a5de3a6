/*
 * Tests SettingsActivity against StandIn: adding a playlist with a PIN, importing a shared PIN,
 * unhiding a category and logging out. Launches are checked through started, which waits for the
 * next started activity, then requires it to be the given class on a cleared new task. Every test
 * starts logged in through loginToStandIn.
 */
package com.dalnorel.androidtv

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.dalnorel.stubs.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h2000dp")
class SettingsActivityTest {
    /**
     * A getter, so each use reads the application Robolectric currently provides.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = loginToStandIn()

    private fun <A : Activity> open(cls: Class<A>): A = Robolectric.buildActivity(cls).setup().get()
    private fun open() = open(SettingsActivity::class.java)

    /** The screen [from] started: its class, with the cleared task. */
    private fun started(from: Activity, cls: Class<*>): Intent {
        // peek leaves the intent in place, so nextStartedActivity can still read it below.
        assertTrue(settle { shadowOf(from).peekNextStartedActivity() != null })
        val next = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, next.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, next.flags)
        return next
    }

    @Test
    fun addingAListChecksTheLoginAndItsPinThenLogsIn() {
        val s = open()
        // Fields by index: name, server, user, password and PIN; the wrong password "faux" at
        // index 3 is replaced below.
        listOf("Chambre", StandIn.panelUrl, StandIn.USER, "faux", "1234").forEachIndexed { i, v -> s.type(i, v) }
        s.click("Ajouter et activer")
        assertTrue(settle { "Identifiants refusés ou serveur injoignable" in s.texts() })
        // A refused login must store no playlist.
        assertTrue(PlaylistStore.getAll(app).isEmpty())
        s.type(3, StandIn.PASS)
        s.click("Ajouter et activer")
        started(s, NativeHomeActivity::class.java)
        assertEquals("Chambre", PlaylistStore.findByPin(app, "1234")?.name)
        // With the saved login cleared, LoginActivity must log in from the stored PIN typed into
        // its first field.
        app.getSharedPreferences("dalnorel-native", Context.MODE_PRIVATE).edit().clear().commit()
        val login = open(LoginActivity::class.java)
        login.type(0, "1234")
        started(login, NativeHomeActivity::class.java)
        // A PIN login writes the playlist's user back into the saved login.
        assertEquals(StandIn.USER, app.getSharedPreferences("dalnorel-native", Context.MODE_PRIVATE).getString("xtream_user", null))
    }

    @Test
    fun importingASharedPinStoresItAndAnUnknownOneShowsThe404() {
        val s = open()
        // Index 5 is the field for a shared PIN.
        s.type(5, "0000")
        s.click("Importer")
        // "0000" is unknown to StandIn, so the error message must show.
        assertTrue(settle { "PIN 0000 inconnu ou expiré (le partage n'existe pas / >30 jours)" in s.texts() })
        s.type(5, "4821")
        s.click("Importer")
        // The imported entry is matched by prefix only.
        assertTrue(settle { s.texts().any { it.startsWith("Salon — PIN 4821") } })
        assertEquals(StandIn.USER, PlaylistStore.findByPin(app, "4821")?.user)
    }

    @Test
    fun unhidingACategoryBringsItBackInFilms() {
        // VOD category "3" is hidden before opening, so settings lists it with 🙈; the click
        // unhides it.
        HiddenStore.setCategoryHidden(app, HiddenStore.Kind.VOD, "3", true)
        val s = open()
        assertTrue(settle { "🙈 Films | Animation" in s.texts() })
        s.click("🙈 Films | Animation")
        assertTrue("Films | Animation" in s.texts())
        val movies = open(MoviesActivity::class.java)
        assertTrue(settle { "Films | Animation" in movies.texts() })
    }

    @Test
    fun logOutForgetsTheLoginAndOpensLogin() {
        val s = open()
        s.click("Se déconnecter")
        started(s, LoginActivity::class.java)
        // Logging out must remove the saved server.
        assertNull(app.getSharedPreferences("dalnorel-native", Context.MODE_PRIVATE).getString("xtream_server", null))
    }
}
