/*
 * Tests the movie grid against the StandIn panel, on a tall screen so every poster is composed and
 * its title can be found. setUp logs in and empties the in-memory catalogue and the hidden-items
 * store, so no earlier test's state carries over. tearDown puts the shared gridPageSize back after
 * the paging test changes it. posters lists the catalogue titles found on screen, in catalogue
 * order, so tests compare whole ordered lists. The tests cover adult filtering, category and
 * search, hidden entries, paging, the detail launch and the remote's held-OK menu.
 */
package com.dalnorel.androidtv

import com.dalnorel.stubs.StandIn
import com.dalnorel.stubs.s
import org.junit.After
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import android.app.AlertDialog
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

/** The movies page against the stand-in panel; a tall screen keeps every poster composed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h1500dp")
class MoviesActivityTest {
    /**
     * Movie titles in the StandIn catalogue order. The !! fails the test if a movie has no name.
     */
    private val titles = StandIn.data.movies.map { it.s("name")!! }
    private fun MoviesActivity.posters() = titles.filter { it in texts() }

    @Before
    fun setUp() {
        loginToStandIn()
        InMemoryCatalog.clear()
        HiddenStore.clearAll(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() { gridPageSize = 60 }

    /**
     * Waits for the first catalogue title, so each test starts on a loaded grid.
     */
    private fun open() = Robolectric.buildActivity(MoviesActivity::class.java).setup().get().also { a ->
        check(settle { "Le Dernier Convoi" in a.texts() })
    }

    @Test
    fun categoryAndSearchShowTheirPostersWithoutTheAdultOnes() {
        val a = open()
        // The two adult titles and their category label stay off the grid.
        assertEquals(titles.filter { it !in setOf("Nuit Privée", "Rendez-vous Secret") }, a.posters())
        assertFalse("XXX Adultes" in a.texts())
        a.click("Films | Comédie")
        assertEquals(listOf("Mon Voisin le Chef", "Les Vacances de Lucie", "Tout Schuss"), a.posters())
        // Upper-case "LUCIE" still finds Les Vacances de Lucie, so the search ignores case.
        a.type(0, "LUCIE")
        assertEquals(listOf("Les Vacances de Lucie"), a.posters())
    }

    @Test
    fun hiddenCategoriesAndTitlesStayOut() {
        val ctx = RuntimeEnvironment.getApplication()
        // Category 3 and movie 101 are hidden before the activity is built, so the first load
        // already leaves them out. The six titles left keep catalogue order.
        HiddenStore.setCategoryHidden(ctx, HiddenStore.Kind.VOD, "3", true)
        HiddenStore.hideItem(ctx, HiddenStore.Kind.VOD, 101)
        val a = Robolectric.buildActivity(MoviesActivity::class.java).setup().get()
        check(settle { "La Cavale" in a.texts() })
        assertEquals(listOf("Opération Brouillard", "Haute Tension sur le Port", "La Cavale", "Mon Voisin le Chef", "Les Vacances de Lucie", "Tout Schuss"), a.posters())
        assertFalse("Films | Animation" in a.texts())
    }

    @Test
    fun loadMoreAddsTheNextPage() {
        gridPageSize = 4
        val a = open()
        // With pages of 4, each click adds the next page: 4, then 8, then the last 2 for 10. After
        // that the button is gone.
        assertEquals(titles.take(4), a.posters())
        a.click("Charger plus")
        assertEquals(titles.take(8), a.posters())
        a.click("Charger plus")
        assertEquals(titles.take(10), a.posters())
        assertFalse("Charger plus" in a.texts())
    }

    @Test
    fun aClickOpensTheMovieDetail() {
        val a = open()
        a.click("Opération Brouillard")
        val next = shadowOf(a).nextStartedActivity
        assertEquals(MovieDetailActivity::class.java.name, next.component?.className)
        assertEquals(102, next.getIntExtra("streamId", -1))
        assertEquals("Opération Brouillard", next.getStringExtra("title"))
        // The poster extra is the proxied form of the panel image address. An XtreamClient with
        // empty credentials is enough to compute the expected value.
        assertEquals(XtreamClient("", "", "").proxiedImageUrl(StandIn.panelUrl + "/img/poster/102.png"), next.getStringExtra("poster"))
        assertEquals("mkv", next.getStringExtra("ext"))
    }

    @Test
    fun aHeldOkOnATileOpensItsMenu() {
        // Touch mode off, so the tile can take focus as it would under a remote.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val a = open()
        var n = a.nodes().first { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "La Cavale" } == true }
        // Climbs from the title's text node up to the ancestor carrying the long-click action,
        // which is the tile.
        while (n.config.getOrNull(SemanticsActions.OnLongClick) == null) n = n.parent!!
        n.config[SemanticsActions.RequestFocus].action!!()
        // OK goes down on the focused tile and is released only after the wait below.
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        // A remote's long press: the key stays down past the long-press timeout.
        val held = System.currentTimeMillis() + 1_000
        // settle is used only as a one-second wait here; its result is ignored.
        settle { System.currentTimeMillis() > held }
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        val menu = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(menu.isShowing)
        assertEquals("Ajouter aux favoris", menu.listView.adapter.getItem(0))
        // The first item adds movie 104, La Cavale, to favourites, and nothing is launched.
        menu.listView.performItemClick(null, 0, 0)
        assertTrue(LocalStore.isFavorite(a, "movie", 104))
        assertEquals(null, shadowOf(a).nextStartedActivity)
    }
}
