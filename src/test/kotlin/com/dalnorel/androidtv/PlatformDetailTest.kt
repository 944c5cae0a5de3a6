/*
 * Tests the platform detail page for three platform ids against the StandIn panel, on a tall
 * screen so long lists stay composed. setUp logs in, and open builds the activity with the
 * platformId extra. One test checks that a keyword platform shows only matching movies and series
 * in counted tabs. One checks that picking a channel lists only that channel's videos and starts a
 * DASH stream. One checks that a past day lists its programmes and plays a server playlist for the
 * chosen slot.
 */
package com.dalnorel.androidtv

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.dalnorel.stubs.Catalogue
import com.dalnorel.stubs.StandIn
import com.dalnorel.stubs.s
import java.time.LocalDate
import java.time.ZoneId
import java.util.TimeZone
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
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

/** A streaming platform's page and the France.tv and GP replay sections against the stand-in (issue 16). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h1500dp")
class PlatformDetailTest {
    @Before
    fun setUp() = loginToStandIn()

    private fun open(id: String) = Robolectric.buildActivity(PlatformDetailActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), PlatformDetailActivity::class.java).putExtra("platformId", id)).setup().get()

    @Test
    fun aPlatformShowsOnlyTheTitlesOfItsKeywordsInItsTabs() {
        val a = open("disney-plus")
        // The tab labels carry their counts, one movie and one series here, so waiting for the
        // label also checks the count.
        assertTrue(settle { "Films (1)" in a.texts() })
        // "La Cavale" by its category "Films | Disney+", "Vacances à Disneyland" by its title.
        assertEquals(listOf("La Cavale"), StandIn.data.movies.map { it.s("name") }.filter { it in a.texts() })
        a.click("Séries (1)")
        assertEquals(listOf("Vacances à Disneyland"), StandIn.data.series.map { it.s("name") }.filter { it in a.texts() })
        a.click("Vacances à Disneyland")
        // Opening a series passes its id, 204, as seriesId.
        assertEquals(204, shadowOf(a).nextStartedActivity.getIntExtra("seriesId", -1))
    }

    @Test
    fun aFranceTvChannelListsItsVideosAndOnePlaysWithDash() {
        val a = open("francetv")
        // The channel tiles are matched by content description, not text, so the wait checks that
        // property before the click.
        assertTrue(settle { a.nodes().any { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("France 3") == true } })
        a.click("France 3")
        // Splits the catalogue videos into the chosen channel's and the rest, so the test checks
        // both what is listed and what is left out.
        val (mine, others) = StandIn.data.map("francetv").getValue("videos").jsonArray.map { it.jsonObject }.partition { it.s("channel") == "france3" }
        assertTrue(settle { mine.all { it.s("title") in a.texts() } })
        assertTrue(others.none { it.s("title") in a.texts() })
        a.click(mine[0].s("title")!!)
        val play = shadowOf(a).nextStartedActivity
        // Playback goes through the backend's manifest endpoint with the video id, flagged as
        // DASH.
        assertEquals("http://${StandIn.start()}/api/francetv/manifest?id=${mine[0].s("id")}", play.getStringExtra("url"))
        assertTrue(play.getBooleanExtra("dash", false))
    }

    @Test
    fun aGpDayListsItsProgrammesAndARecordedOnePlaysItsPlaylist() {
        val a = open("gp")
        assertTrue(settle { "Hier" in a.texts() })
        a.click("Hier")
        // Day boundaries and time labels use this zone, so the expected values are computed in it
        // whatever zone the test machine uses.
        val zone = ZoneId.of("America/Guadeloupe")
        val times = { p: Catalogue.Programme -> programTimes(p.start, p.end, TimeZone.getTimeZone(zone)) }
        // Yesterday's midnight in that zone, in epoch seconds. Programmes are queried from there
        // to 86,400 s later, one day.
        val day = LocalDate.now(zone).minusDays(1).atStartOfDay(zone).toEpochSecond()
        // Only the first four programmes are checked, and the second one's time label is the one
        // clicked.
        val shown = StandIn.data.programmes("gp.la1ere", day, day + 86_400).take(4)
        assertTrue(settle { shown.all { times(it) in a.texts() && it.title in a.texts() } })
        a.click(times(shown[1]))
        // The playlist address carries the programme's start and end as from and to.
        assertEquals("http://${StandIn.start()}/api/replay/gp/playlist?from=${shown[1].start}&to=${shown[1].end}",
            shadowOf(a).nextStartedActivity.getStringExtra("url"))
    }
}
