/*
 * Covers FavoritesActivity and HistoriqueActivity. Entries written by the detail pages and the
 * player must appear there, reopen the right screen, and be changed through the tile's long-press
 * menu. Each test logs in through shared preferences, and @After clears hidden items and
 * InMemoryCatalog so that hiding something in one test does not carry into the next. The player is
 * taken through pause, stop and destroy before the history is read, so whatever it records on the
 * way out is already in place.
 */
package com.dalnorel.androidtv

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import com.dalnorel.stubs.StandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Favoris, Historique and the tiles' long-press menu (issue 11). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class FavoritesHistoryTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use builds a new client from the StandIn credentials.
     */
    private val xc get() = XtreamClient(StandIn.panelUrl, StandIn.USER, StandIn.PASS)

    @Before
    fun loggedIn() {
        System.setProperty("dalnorel.backend", StandIn.start())
        app.getSharedPreferences("dalnorel-native", Context.MODE_PRIVATE).edit()
            .putString("xtream_server", StandIn.panelUrl).putString("xtream_user", StandIn.USER).putString("xtream_pass", StandIn.PASS).commit()
    }

    /** Also runs what these writes queued on the main looper: a queued Compose dispatch dropped by the next test's reset stalls every later screen. */
    @After
    fun forget() { HiddenStore.clearAll(app); InMemoryCatalog.clear(); settle { true } }

    private inline fun <reified A : Activity> open(i: Intent = Intent(app, A::class.java)): A =
        Robolectric.buildActivity(A::class.java, i).setup().get()

    /**
     * Fails with a NullPointerException when the click started nothing, which makes it also a
     * check that a screen was opened.
     */
    private fun movie(intent: Intent?) = open<MovieDetailActivity>(intent!!)

    /** Long-presses the tile [title] and picks the menu's option [label]. */
    private fun Activity.menu(title: String, label: String) {
        // Uses the tile's OnLongClick action instead of its plain click.
        click(title, SemanticsActions.OnLongClick)
        pickInLatestDialog(label)
        settle { true }
    }

    @Test
    fun aFavouriteToggledOnAMovieDetailShowsInFavorisAndReopensTheMovie() {
        // Opened before the favourite is added, so the later check proves the list updates while
        // it is already on screen.
        val favoris = open<FavoritesActivity>()
        assertTrue(favoris.texts().any { it.startsWith("Aucun favori") })
        movie(Intent(app, MovieDetailActivity::class.java).putExtra("streamId", 101).putExtra("title", "Le Dernier Convoi"))
            .click("☆ Ajouter aux favoris")
        assertTrue(settle { "Le Dernier Convoi" in favoris.texts() })
        favoris.click("Le Dernier Convoi")
        val again = shadowOf(favoris).nextStartedActivity
        assertEquals(MovieDetailActivity::class.java.name, again.component?.className)
        // The reopened detail gets ext "mp4" even though the favourite was added from a detail
        // opened without an ext extra.
        assertEquals(listOf<Any?>(101, "mp4"), listOf(again.getIntExtra("streamId", -1), again.getStringExtra("ext")))
    }

    @Test
    fun aPlayedMovieComesFirstInHistoriqueWithItsPositionAndItsMenuResetsOrRemovesEntries() {
        // With ts = 1 this entry is older than the one the player run records, so it is expected
        // second.
        LocalStore.pushHistory(app, HistoryEntry("series", 201, "Les Gardiens du Phare", null, "mp4", ts = 1L, positionMs = 60_000L))
        Robolectric.buildActivity(PlayerActivity::class.java, Intent(app, PlayerActivity::class.java)
            .putExtra("url", xc.movieUrl(101, "mp4")).putExtra("title", "Le Dernier Convoi").putExtra("resumeMs", 1_500L)).setup().pause().stop().destroy()
        val hist = open<HistoriqueActivity>()
        val titles = listOf("Le Dernier Convoi", "Les Gardiens du Phare")
        // Filtering keeps the on-screen order, so this also checks that the movie is listed before
        // the series.
        assertEquals(titles, hist.texts().filter { it in titles })
        hist.click("Le Dernier Convoi")
        val resumed = movie(shadowOf(hist).nextStartedActivity)
        assertTrue(settle { "Reprise à 0:01" in resumed.texts() })

        // Marking as seen clears the position, so the reopened detail offers plain "▶ Lecture"
        // instead of resuming.
        hist.menu("Le Dernier Convoi", "Marquer comme vu (effacer progression)")
        hist.click("Le Dernier Convoi")
        assertTrue("▶ Lecture" in movie(shadowOf(hist).nextStartedActivity).texts())

        hist.menu("Les Gardiens du Phare", "Retirer de l'historique")
        assertEquals(listOf("Le Dernier Convoi"), hist.texts().filter { it in titles })
    }

    @Test
    fun aPlayedEpisodeOpensItsSeriesAndAPlayedChannelPlaysAgainFromHistorique() {
        val page = open<SeriesDetailActivity>(Intent(app, SeriesDetailActivity::class.java).putExtra("seriesId", 201).putExtra("title", "Les Gardiens du Phare"))
        assertTrue(settle { "S1E1 · L'arrivée" in page.texts() })
        page.click("S1E1 · L'arrivée")
        val episode = shadowOf(page).nextStartedActivity
        val channel = Intent(app, PlayerActivity::class.java).putExtra("url", xc.liveUrl(301)).putExtra("title", "Canal Un HD")
        // Both the episode intent and the channel intent go through a full player lifecycle, so
        // each one is recorded.
        for (i in listOf(episode, channel)) Robolectric.buildActivity(PlayerActivity::class.java, i).setup().pause().stop().destroy()
        val hist = open<HistoriqueActivity>()
        hist.click("Les Gardiens du Phare")
        val series = open<SeriesDetailActivity>(shadowOf(hist).nextStartedActivity)
        assertTrue(settle { "S1E2 · La tempête" in series.texts() })
        // The series page opened from the history must still carry its title extra.
        assertEquals("Les Gardiens du Phare", series.intent.getStringExtra("title"))
        hist.click("Canal Un HD")
        val live = shadowOf(hist).nextStartedActivity
        assertEquals(listOf<Any?>(PlayerActivity::class.java.name, xc.liveUrl(301)), listOf(live.component?.className, live.getStringExtra("url")))
    }

    @Test
    fun hidingAFavouriteTakesItOutOfTheMoviesGridList() {
        // Loads the VOD catalogue straight from the panel so visibleMovies has titles to filter.
        InMemoryCatalog.setVod(xc.getVodStreams(), xc.getVodCategories())
        LocalStore.toggleFavorite(app, FavoriteEntry("movie", 101, "Le Dernier Convoi", null, "mp4"))
        assertTrue(InMemoryCatalog.visibleMovies().any { it.streamId == 101 })
        open<FavoritesActivity>().menu("Le Dernier Convoi", "🙈 Masquer ce contenu")
        // The second condition checks that hiding one title does not empty the whole list.
        assertTrue(InMemoryCatalog.visibleMovies().none { it.streamId == 101 } && InMemoryCatalog.visibleMovies().isNotEmpty())
    }
}
