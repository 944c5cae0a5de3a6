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

/** The movies page against the stand-in panel; a tall screen keeps every poster composed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h1500dp")
class MoviesActivityTest {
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

    private fun open() = Robolectric.buildActivity(MoviesActivity::class.java).setup().get().also { a ->
        check(settle { "Le Dernier Convoi" in a.texts() })
    }

    @Test
    fun categoryAndSearchShowTheirPostersWithoutTheAdultOnes() {
        val a = open()
        assertEquals(titles.filter { it !in setOf("Nuit Privée", "Rendez-vous Secret") }, a.posters())
        assertFalse("XXX Adultes" in a.texts())
        a.click("Films | Comédie")
        assertEquals(listOf("Mon Voisin le Chef", "Les Vacances de Lucie", "Tout Schuss"), a.posters())
        a.type(0, "LUCIE")
        assertEquals(listOf("Les Vacances de Lucie"), a.posters())
    }

    @Test
    fun hiddenCategoriesAndTitlesStayOut() {
        val ctx = RuntimeEnvironment.getApplication()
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
        assertEquals(XtreamClient("", "", "").proxiedImageUrl(StandIn.panelUrl + "/img/poster/102.png"), next.getStringExtra("poster"))
        assertEquals("mkv", next.getStringExtra("ext"))
    }
}
