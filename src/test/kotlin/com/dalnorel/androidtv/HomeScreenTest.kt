/*
 * Opens NativeHomeActivity against the StandIn backend with two stored profiles, the active one
 * being "kids". It checks the rows and tiles, a title that must stay off the home, the error text,
 * painting from the disk cache, and the navigation bars. @Before resets InMemoryCatalog and
 * RefreshDebouncer so each test starts without a loaded catalogue, and @After keeps pumping for
 * about a second before teardown.
 */
package com.dalnorel.androidtv

import android.content.Context.MODE_PRIVATE
import com.dalnorel.stubs.StandIn
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The home through the real NativeHomeActivity, logged in to the stand-in panel with the profile "kids" active. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h1600dp")
class HomeScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        System.setProperty("dalnorel.backend", StandIn.start())
        InMemoryCatalog.clear()
        RefreshDebouncer.reset()
        // The profile list is stored as a JSON array, and active_id selects its second entry.
        app.getSharedPreferences("dalnorel_profiles", MODE_PRIVATE).edit()
            .putString("profiles", """[{"id":"default","name":"Défaut"},{"id":"kids","name":"Léa"}]""")
            .putString("active_id", "kids").commit()
        login(StandIn.panelUrl, StandIn.PASS)
    }

    /** Lets the screens' last network answers reach the main looper before Robolectric clears it. */
    @After
    fun drain() {
        val end = System.currentTimeMillis() + 1000
        settle { System.currentTimeMillis() > end }
    }

    /**
     * Rewrites the saved credentials; later tests pass a wrong password or an unreachable server
     * through it.
     */
    private fun login(server: String, pass: String) = app.getSharedPreferences("dalnorel-native", MODE_PRIVATE).edit()
        .putString("xtream_server", server).putString("xtream_user", StandIn.USER).putString("xtream_pass", pass).commit()

    @Test
    fun theHomeShowsThePanelsCatalogueAndItsTilesOpenTheirScreens() {
        val home = Robolectric.buildActivity(NativeHomeActivity::class.java).setup().get()
        assertTrue(settle { "Opération Brouillard" in home.texts() })
        val texts = home.texts()
        assertTrue(listOf("NOUVEAU FILM", "Mila et le Dragon", "Top 5 du moment", "Plateformes", "Netflix",
            "Derniers films ajoutés", "Films | Action", "Dernières séries", "Colocs").all { it in texts })
        // Nuit Privée is one of the titles AdultActivityTest treats as adult, so it must not show
        // here.
        assertFalse("Nuit Privée" in texts)
        home.click("Opération Brouillard")
        val detail = shadowOf(home).nextStartedActivity
        assertEquals(MovieDetailActivity::class.java.name, detail.component?.className)
        assertEquals(102, detail.getIntExtra("streamId", 0))
        assertEquals("Opération Brouillard", detail.getStringExtra("title"))
        assertEquals("mkv", detail.getStringExtra("ext"))
        // Only the file name is checked, since the rest of the poster URL depends on the panel
        // address.
        assertTrue(detail.getStringExtra("poster")!!.contains("102.png"))
        home.click("Colocs")
        assertEquals(203, shadowOf(home).nextStartedActivity.getIntExtra("seriesId", 0))
        home.click("Netflix")
        // The platform tile passes its lowercase id as platformId.
        assertEquals("netflix", shadowOf(home).nextStartedActivity.getStringExtra("platformId"))
    }

    @Test
    fun aSecondStartPaintsFromTheDiskCacheWithoutTheNetwork() {
        val first = Robolectric.buildActivity(NativeHomeActivity::class.java).setup()
        // The first run must have written a non-empty cache file before it is torn down.
        assertTrue(settle { File(app.cacheDir, "catalog-cache-v2.json").length() > 0 })
        Thread.sleep(300)
        first.pause().stop().destroy()
        InMemoryCatalog.clear()
        // Both the backend and the panel now point at localhost port 1, which the test treats as
        // unreachable, so the title below must come from the cache file.
        System.setProperty("dalnorel.backend", "127.0.0.1:1")
        login("http://127.0.0.1:1", StandIn.PASS)
        val home = Robolectric.buildActivity(NativeHomeActivity::class.java).setup().get()
        assertTrue(settle { "Le Petit Phare" in home.texts() })
    }

    @Test
    fun aPanelThatReturnsNothingShowsTheErrorText() {
        // The appended "x" makes the password wrong, so the panel returns no content and the home
        // shows its error text.
        login(StandIn.panelUrl, StandIn.PASS + "x")
        val home = Robolectric.buildActivity(NativeHomeActivity::class.java).setup().get()
        assertTrue(settle { home.texts().any { it.startsWith("Le serveur IPTV n'a retourné aucun contenu") } })
    }

    @Test
    fun theNavigationBarsOpenTheirScreens() {
        val home = Robolectric.buildActivity(NativeHomeActivity::class.java).setup().get()
        // The "+" entry has to be opened before Réglages appears.
        home.click("+")
        assertTrue(settle { "Réglages" in home.texts() })
        home.click("Réglages")
        assertEquals(SettingsActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
        // WatchPartyActivity is built separately to check that its own bar opens the series
        // screen.
        val party = Robolectric.buildActivity(WatchPartyActivity::class.java).setup().get()
        party.click("Séries")
        assertEquals(SeriesActivity::class.java.name, shadowOf(party).nextStartedActivity.component?.className)
    }
}
