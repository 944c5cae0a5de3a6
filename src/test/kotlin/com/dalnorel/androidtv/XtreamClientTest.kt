/*
 * Runs the login check and XtreamClient against the StandIn panel and compares the parsed models
 * with the panel's data. setUp sets the dalnorel.backend system property to the StandIn address
 * before building the client. Because the property is JVM-wide, it stays set for any later tests
 * in the same process.
 */
package com.dalnorel.androidtv

import com.dalnorel.stubs.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The first commit's login check and XtreamClient against the stand-in panel and backend (issue 3). */
@RunWith(RobolectricTestRunner::class)
class XtreamClientTest {
    private lateinit var server: String
    private lateinit var xc: XtreamClient

    @Before
    fun setUp() {
        System.setProperty("dalnorel.backend", StandIn.start())
        server = StandIn.panelUrl
        xc = XtreamClient(server, StandIn.USER, StandIn.PASS)
    }

    @Test
    fun loginAcceptsTheKnownUserAndRefusesAWrongPassword() {
        assertTrue(verifyXtreamLogin(server, StandIn.USER, StandIn.PASS))
        assertFalse(verifyXtreamLogin(server, StandIn.USER, StandIn.PASS + "x"))
        assertFalse(verifyXtreamLogin(server, "inconnu", StandIn.PASS))
    }

    @Test
    fun categoriesAndStreamsComeBackParsed() {
        val vodCats = xc.getVodCategories()
        assertEquals(listOf("1", "2", "3", "4", "9"), vodCats.map { it.id })
        // Category ids keep the panel's order, and of the five only 9 counts as adult.
        assertEquals(setOf("9"), AdultFilter.adultCategoryIds(vodCats))
        assertEquals(listOf("Séries | Drame", "Séries | Comédie", "XXX Séries"), xc.getSeriesCategories().map { it.name })
        assertEquals(4, xc.getLiveCategories().size)

        val movies = xc.getVodStreams()
        assertEquals(12, movies.size)
        val m = movies.single { it.streamId == 102 }
        // The rating arrives as a Double, and added arrives as Long epoch seconds.
        assertEquals(listOf("Opération Brouillard", "mkv", 6.8, 1716364800L, "1"), listOf(m.name, m.containerExtension, m.rating, m.addedTs, m.categoryId))
        // The panel puts its own URL in front of the icon path, so the icon comes back as an
        // absolute URL.
        assertEquals("$server/img/poster/102.png", m.streamIcon)

        val series = xc.getSeries()
        // Series keep the data's order rather than being sorted, so 291 sits between 203 and 204.
        assertEquals(listOf(201, 202, 203, 291, 204), series.map { it.seriesId })
        assertEquals(1718000000L, series[0].addedTs)

        val live = xc.getLiveStreams().associateBy { it.streamId }
        assertEquals(6, live.size)
        // Channel 301 has a 7-day archive, so tvArchive is true, while 303 has none.
        assertEquals(Triple("canalun.fr", true, 7), live.getValue(301).let { Triple(it.epgChannelId, it.tvArchive, it.archiveDays) })
        assertFalse(live.getValue(303).tvArchive)

        // A wrong password gets no catalogue, through the proxy or directly.
        assertTrue(XtreamClient(server, StandIn.USER, "faux").getVodStreams().isEmpty())
    }

    @Test
    fun seriesInfoAndShortEpgComeBackParsed() {
        val seasons = fetchSeriesInfo(xc, 201)
        assertEquals(listOf(1, 2), seasons.map { it.number })
        val ep = seasons[0].episodes[1]
        // This is the second episode of season 1. durationSecs is the data's minutes times 60,
        // here 47 × 60 = 2820.
        assertEquals(listOf("20102", "La tempête", "mp4", 47 * 60), listOf(ep.id, ep.title, ep.container, ep.durationSecs))
        assertTrue(fetchSeriesInfo(xc, 999).isEmpty())

        EpgLiveCache.clearAll()
        val now = System.currentTimeMillis() / 1000
        val e = EpgLiveCache.fetch(xc, 301)!!
        assertTrue(e.startSec <= now && now < e.endSec)
        // The panel sends EPG titles Base64-encoded, so matching the data's plain title shows that
        // the client decodes them.
        assertEquals(StandIn.data.programmes("canalun.fr", e.startSec, e.startSec + 1).single().title, e.title)
        // A channel without EPG gets nothing from the panel nor from the backend's lookup by name.
        assertNull(EpgLiveCache.fetch(xc, 303, "Télé Locale"))

        val guide = fetchSimpleEpg(xc, 302)
        // The panel starts this guide max(archive, 1) days before now, and the programme running
        // at that moment starts at or before it. The 60 s allow for the clock moving between the
        // panel's call and this line.
        assertTrue(guide.first().startSec <= now - 3 * 86400 + 60 && guide.any { it.startSec <= now && now < it.endSec })
        assertEquals("La Loire, de la source à l'océan.", guide.first { it.title.startsWith("Documentaire") }.description)
    }
}
