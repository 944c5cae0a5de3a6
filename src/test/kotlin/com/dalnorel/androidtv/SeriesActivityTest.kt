/*
 * Tests the SeriesActivity grid against the StandIn panel: category and search filters, paging
 * through gridPageSize, and the intent for the detail screen. Each test logs in and clears
 * InMemoryCatalog and HiddenStore first. tearDown sets gridPageSize back to 60 because it is
 * global state that loadMoreAddsTheNextPage lowers.
 */
package com.dalnorel.androidtv

import com.dalnorel.stubs.StandIn
import com.dalnorel.stubs.s
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The series page against the stand-in panel. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h1500dp")
class SeriesActivityTest {
    /**
     * "Liaisons Privées" is left out of the expected titles; posters keeps titles order.
     */
    private val titles = StandIn.data.series.map { it.s("name")!! } - "Liaisons Privées"
    private fun SeriesActivity.posters() = titles.filter { it in texts() }

    @Before
    fun setUp() {
        loginToStandIn()
        InMemoryCatalog.clear()
        HiddenStore.clearAll(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() { gridPageSize = 60 }

    /**
     * The wait accepts either "Colocs" or the load-more button, since with a small page "Colocs"
     * may not be on the first page.
     */
    private fun open() = Robolectric.buildActivity(SeriesActivity::class.java).setup().get().also { a ->
        check(settle { "Colocs" in a.texts() || "Charger plus" in a.texts() })
    }

    @Test
    fun categoryAndSearchShowTheirPosters() {
        val a = open()
        assertEquals(titles, a.posters())
        a.click("Séries | Drame")
        assertEquals(listOf("Les Gardiens du Phare", "Brigade du Canal"), a.posters())
        a.type(0, "canal")
        assertEquals(listOf("Brigade du Canal"), a.posters())
    }

    @Test
    fun loadMoreAddsTheNextPage() {
        // Set before open so the first load uses it.
        gridPageSize = 2
        val a = open()
        // A page of 2 shows only the first two titles.
        assertEquals(titles.take(2), a.posters())
        a.click("Charger plus")
        assertEquals(titles, a.posters())
        // After the click every title shows and the button is gone.
        assertFalse("Charger plus" in a.texts())
    }

    @Test
    fun aClickOpensTheSeriesDetail() {
        val a = open()
        a.click("Brigade du Canal")
        val next = shadowOf(a).nextStartedActivity
        assertEquals(SeriesDetailActivity::class.java.name, next.component?.className)
        assertEquals(202, next.getIntExtra("seriesId", -1))
        assertEquals("Brigade du Canal", next.getStringExtra("title"))
        // The expected poster is the proxied form of the panel cover URL, built here with an empty
        // login.
        assertEquals(XtreamClient("", "", "").proxiedImageUrl(StandIn.panelUrl + "/img/cover/202.png"), next.getStringExtra("poster"))
    }
}
