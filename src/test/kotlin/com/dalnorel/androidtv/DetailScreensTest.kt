/*
 * Drives MovieDetailActivity, SeriesDetailActivity and ActorActivity against the StandIn backend
 * and panel. Text is found and clicks are made through the Compose semantics tree rather than
 * through views. Each test logs in through shared preferences in @Before and opens a screen with
 * intent extras. It then uses settle to wait for text loaded over the network, and checks the
 * intents that clicks start: the player URL, the resume and duration extras, and the trailer and
 * actor ids.
 */
package com.dalnorel.androidtv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.dalnorel.stubs.StandIn
import java.time.Duration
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

/** Movie, series and actor pages against the panel and TMDB stand-ins (issue 7). */
@RunWith(RobolectricTestRunner::class)
class DetailScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val panel get() = StandIn.panelUrl

    @Before
    fun loggedIn() {
        // The saved server, user and password are the values that reappear in the player URLs
        // asserted below.
        System.setProperty("dalnorel.backend", StandIn.start())
        app.getSharedPreferences("dalnorel-native", Context.MODE_PRIVATE).edit()
            .putString("xtream_server", panel).putString("xtream_user", StandIn.USER).putString("xtream_pass", StandIn.PASS).commit()
    }

    /**
     * Int values are put as Int extras and everything else as its string, so ids can be read back
     * with getIntExtra; for example, "streamId" to 101 becomes an Int extra.
     */
    private inline fun <reified A : Activity> open(vararg extras: Pair<String, Any>): A {
        val i = Intent(app, A::class.java)
        extras.forEach { (k, v) -> if (v is Int) i.putExtra(k, v) else i.putExtra(k, v.toString()) }
        return Robolectric.buildActivity(A::class.java, i).setup().get()
    }

    private fun Activity.nodes(): List<SemanticsNode> {
        // Depth-first list of the decor view and all of its descendants; the Compose roots among
        // them implement RootForTest.
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::walk)
        // The unmerged tree keeps each Text node separate, so texts() sees every string and
        // click() can climb up from the exact node.
        return views(window.decorView).filterIsInstance<RootForTest>().flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /**
     * Nodes without a Text property contribute nothing, and a node holding several text entries
     * contributes each of them.
     */
    private fun Activity.texts() = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList() }

    /** Clicks the nearest clickable holder of [text], then returns the activity this started. */
    private fun Activity.click(text: String): Intent? {
        // Matches the whole string exactly; first throws NoSuchElementException when no node shows
        // this text.
        var n: SemanticsNode? = nodes().first { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == text } == true }
        // Climbs to the nearest ancestor that has an OnClick action. If no ancestor has one, the
        // climb runs past the root and fails on n!!.
        while (n!!.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n.config[SemanticsActions.OnClick].action!!()
        pump()
        // Returns null when the click started nothing. nextStartedActivity also removes the intent
        // it returns, so a later call does not see it again.
        return shadowOf(this).nextStartedActivity
    }

    /**
     * Four 50 ms idles move the main looper's clock forward 200 ms in total, running posted work
     * and any delayed callbacks that fall due in that span.
     */
    private fun pump() = repeat(4) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

    /** Runs the main looper (network calls run on real threads) until [done] holds, at most 10 s. */
    private fun settle(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        // The 20 ms sleep lets the real network threads make progress between looper pumps.
        while (!done() && System.currentTimeMillis() < end) { pump(); Thread.sleep(20) }
        // The condition is checked once more, so it still counts if it became true just at the
        // deadline.
        return done()
    }

    @Test
    fun theTmdbTitleLosesItsTagsButKeepsItsOwnWords() {
        // cleanTitle must drop bracketed tags, a leading "FR |" prefix and a trailing MULTI, while
        // keeping parentheses and words such as "New" that belong to the title.
        assertEquals(
            listOf("Le Dernier Convoi", "(500) Days of Summer", "New York Stories", "Final Destination", "The New World"),
            listOf("[4K] Le Dernier Convoi", "(500) Days of Summer", "New York Stories", "FR | Final Destination", "The New World MULTI").map(TmdbClient::cleanTitle),
        )
    }

    @Test
    fun movieDetailShowsTmdbInfoPlaysFromTheResumePositionTogglesTheFavouriteAndOpensTheTrailer() {
        // A history entry at 754 000 ms makes the page offer to resume; 754 s is 12 min 34 s,
        // hence "Reprise à 12:34".
        LocalStore.pushHistory(app, HistoryEntry("movie", 101, "Le Dernier Convoi", null, "mp4", ts = 1L, positionMs = 754_000L))
        val detail = open<MovieDetailActivity>("streamId" to 101, "title" to "Le Dernier Convoi", "ext" to "mp4")
        assertTrue(settle { detail.texts().any { it.startsWith("Un chauffeur routier à la retraite") } })
        assertTrue(detail.texts().any { "1 h 52" in it } && "Reprise à 12:34" in detail.texts())

        val play = detail.click("▶ Reprendre")!!
        assertEquals(PlayerActivity::class.java.name, play.component?.className)
        assertEquals("$panel/movie/${StandIn.USER}/${StandIn.PASS}/101.mp4", play.getStringExtra("url"))
        assertEquals(754_000L, play.getLongExtra("resumeMs", 0))
        // 112 minutes matches the "1 h 52" runtime shown on the page, converted to milliseconds.
        assertEquals(112 * 60_000L, play.getLongExtra("durationMs", 0))

        detail.click("☆ Ajouter aux favoris")
        assertTrue(LocalStore.isFavorite(app, "movie", 101) && "★ Retirer des favoris" in detail.texts())
        detail.click("★ Retirer des favoris")
        assertFalse(LocalStore.isFavorite(app, "movie", 101))

        val trailer = detail.click("🎬 Bande-annonce")!!
        assertEquals(TrailerActivity::class.java.name, trailer.component?.className)
        assertEquals("dc-trailer01", trailer.getStringExtra(TrailerActivity.EXTRA_VIDEO_ID))
    }

    @Test
    fun aTitleUnknownToTmdbStillShowsAndPlays() {
        // No ext extra is passed, yet the expected URL below still ends in .mp4.
        val detail = open<MovieDetailActivity>("streamId" to 113, "title" to "Tout Schuss")
        assertTrue(settle { "Pas d'infos TMDB pour ce titre." in detail.texts() })
        val play = detail.click("▶ Lecture")!!
        assertEquals("$panel/movie/${StandIn.USER}/${StandIn.PASS}/113.mp4", play.getStringExtra("url"))
        // With no TMDB data there is no runtime, so the durationMs extra must be absent rather
        // than zero.
        assertFalse(play.hasExtra("durationMs"))
    }

    @Test
    fun seriesDetailListsThePanelSeasonsAndPlaysAnEpisodeOfSeasonTwo() {
        val detail = open<SeriesDetailActivity>("seriesId" to 201, "title" to "Les Gardiens du Phare")
        assertTrue(settle { "Saison 2" in detail.texts() })
        assertTrue(listOf("Saison 1", "S1E1 · L'arrivée", "S1E3 · Le naufrage").all { it in detail.texts() })
        // Choosing a season replaces the episode list, so the season 1 episodes must disappear.
        detail.click("Saison 2")
        assertTrue("S2E2 · L'héritage" in detail.texts() && "S1E1 · L'arrivée" !in detail.texts())
        val play = detail.click("S2E2 · L'héritage")!!
        assertEquals("$panel/series/${StandIn.USER}/${StandIn.PASS}/20202.mp4", play.getStringExtra("url"))
        // The indices are zero-based: season 2, episode 2 gives seasonIndex 1 and episodeIndex 1.
        assertEquals(listOf(201, 1, 1), listOf("seriesId", "seasonIndex", "episodeIndex").map { play.getIntExtra(it, -1) })
    }

    @Test
    fun aCastMemberOpensTheActorPageWithCataloguedCreditsAndInterviews() {
        val detail = open<MovieDetailActivity>("streamId" to 101, "title" to "Le Dernier Convoi")
        assertTrue(settle { "Victor Ancel" in detail.texts() })
        val actorIntent = detail.click("Victor Ancel")!!
        assertEquals(9001, actorIntent.getIntExtra(ActorActivity.EXTRA_ACTOR_ID, -1))
        // The actor page is built from the captured intent, so it receives the same
        // EXTRA_ACTOR_ID.
        val actor = Robolectric.buildActivity(ActorActivity::class.java, actorIntent).setup().get()
        assertTrue(settle { "Interviews" in actor.texts() })
        val shown = actor.texts()
        // Credits marked ✓ are the ones this test expects to match the panel's catalogue; Le Grand
        // Large appears without the mark. The height uses the French decimal comma.
        assertTrue(listOf("✓ Le Dernier Convoi (2023)", "✓ Les Gardiens du Phare (2021)", "Le Grand Large (2019)", "Taille : 1,83 m", "Récompenses : César du meilleur acteur").all { it in shown })
        val video = actor.click("▶ Rencontre avec Victor Ancel")!!
        assertEquals("va-interview02", video.getStringExtra(TrailerActivity.EXTRA_VIDEO_ID))
    }
}
