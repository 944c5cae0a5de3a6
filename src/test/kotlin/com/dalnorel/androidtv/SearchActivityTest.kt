/*
 * Exercises SearchActivity against the StandIn panel and TMDB: typed queries, genre and actor
 * filters, and the intents opened from results. setUp logs in, clears InMemoryCatalog so each test
 * loads afresh, and waits for the empty-query count and the channel list. results keeps the known
 * titles on screen in the order of titles (movies, then series, then channels), not the screen's
 * order.
 */
package com.dalnorel.androidtv

import com.dalnorel.stubs.StandIn
import com.dalnorel.stubs.s
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The search page against the stand-in panel and TMDB. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h1500dp")
class SearchActivityTest {
    /**
     * Each entry needs a name, or !! throws while the test class is being built.
     */
    private val titles = (StandIn.data.movies + StandIn.data.series + StandIn.data.channels).map { it.s("name")!! }
    private lateinit var a: SearchActivity
    private fun results() = titles.filter { it in a.texts() }
    /**
     * nextStartedActivity consumes the intent, so each call returns the launch made since the
     * previous call.
     */
    private fun opened() = shadowOf(a).nextStartedActivity

    @Before
    fun setUp() {
        loginToStandIn()
        InMemoryCatalog.clear()
        a = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        // check throws IllegalStateException if settle's 10 s wait runs out.
        check(settle { "0 résultat" in a.texts() && InMemoryCatalog.safeChannels.value.isNotEmpty() })
    }

    @Test
    fun aTypedTitleShowsItsMoviesSeriesAndChannelsAndOpensThem() {
        a.type(0, "phare")
        assertEquals(listOf("Le Petit Phare", "Les Gardiens du Phare"), results())
        a.click("Le Petit Phare")
        // A missing extra would read as -1.
        assertEquals(121, opened().getIntExtra("streamId", -1))
        a.click("Les Gardiens du Phare")
        // A series opens SeriesDetailActivity with its seriesId.
        assertEquals(201, opened().also { assertEquals(SeriesDetailActivity::class.java.name, it.component?.className) }.getIntExtra("seriesId", -1))
        a.type(0, "canal")
        assertEquals(listOf("Brigade du Canal", "Canal Un HD"), results())
        a.click("Canal Un HD")
        // A channel opens the URL XtreamClient builds for stream 301 with the same login.
        assertEquals(XtreamClient(StandIn.panelUrl, StandIn.USER, StandIn.PASS).liveUrl(301), opened().getStringExtra("url"))
    }

    @Test
    fun aGenreTileNarrowsToItsTitles() {
        a.click("Genre")
        a.click("Comédie")
        // The expected order follows titles, movies before series.
        assertEquals(listOf("Mon Voisin le Chef", "Les Vacances de Lucie", "Tout Schuss", "Colocs", "Vacances à Disneyland"), results())
        a.type(0, "tout")
        // The typed query narrows within the chosen genre.
        assertEquals(listOf("Tout Schuss"), results())
    }

    @Test
    fun anActorNameFindsTheirTitlesAndOpensTheActor() {
        a.click("Acteur")
        a.type(0, "victor")
        // Actor results depend on a TMDB lookup, so this waits for the actor entry.
        check(settle { "🎭 Victor Ancel" in a.texts() })
        assertEquals(listOf("Le Dernier Convoi", "La Cavale", "Les Gardiens du Phare"), results())
        a.click("🎭 Victor Ancel")
        // The actor click passes the id through ActorActivity.EXTRA_ACTOR_ID.
        assertEquals(9001, opened().getIntExtra(ActorActivity.EXTRA_ACTOR_ID, -1))
    }

    @Test
    fun aQueryWithNoMatchSaysSo() {
        a.type(0, "zzz")
        assertTrue("Aucun résultat pour « zzz »" in a.texts())
    }
}
