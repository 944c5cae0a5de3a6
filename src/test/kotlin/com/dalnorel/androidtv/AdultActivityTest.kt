/*
 * Walks the whole AdultActivity flow in a single test. It creates a PIN on first entry, resets the
 * session lock and checks that a wrong PIN is refused, then that the right PIN shows films, series
 * and channels whose tiles start the expected activities. It ends by opening MoviesActivity and
 * LiveActivity and checking that none of the titles listed in adult appear there.
 */
package com.dalnorel.androidtv

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The 18+ area against the stand-in panel: its PIN gate, then its adult films, series and channels.
 * One test: a Live screen left behind can stall the next test's recompositions under Robolectric.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h1500dp")
class AdultActivityTest {
    /**
     * Titles that must appear only after unlocking and never on the general screens.
     */
    private val adult = listOf("Nuit Privée", "Rendez-vous Secret", "Liaisons Privées", "Canal Privé")

    @Test
    fun thePinIsCreatedThenAskedAndOnlyTheRightOneOpensTheAdultLists() {
        loginToStandIn()
        val first = Robolectric.buildActivity(AdultActivity::class.java).setup().get()
        // Before any PIN exists, none of these titles may be shown.
        assertFalse(adult.any { it in first.texts() })
        first.type(0, "2468")
        first.click("Créer le PIN")
        assertTrue(settle { "Nuit Privée" in first.texts() })

        AdultPinStore.sessionUnlocked = false // as after a restart of the app
        val a = Robolectric.buildActivity(AdultActivity::class.java).setup().get()
        a.type(0, "9999")
        a.click("Déverrouiller")
        // A wrong PIN must show the error text and keep every title listed in adult hidden.
        assertTrue("Code PIN incorrect" in a.texts())
        assertFalse(adult.any { it in a.texts() })
        a.type(0, "2468")
        a.click("Déverrouiller")
        assertTrue(settle { "Nuit Privée" in a.texts() && "Rendez-vous Secret" in a.texts() })
        a.click("Séries (1)")
        assertTrue("Liaisons Privées" in a.texts())
        a.click("☰ Liste")
        a.click("Chaînes (1)")
        a.click("Canal Privé")
        // Picking the channel must start an activity whose liveChannelIds holds that single id.
        assertArrayEquals(intArrayOf(391), shadowOf(a).nextStartedActivity.getIntArrayExtra("liveChannelIds"))
        a.click("Films (2)")
        a.click("Nuit Privée")
        val next = shadowOf(a).nextStartedActivity
        assertEquals(MovieDetailActivity::class.java.name, next.component?.className)
        // The film tile opens the detail page with its own streamId rather than starting playback
        // directly.
        assertEquals(191, next.getIntExtra("streamId", -1))

        for (other in listOf(MoviesActivity::class.java, LiveActivity::class.java)) {
            val o = Robolectric.buildActivity(other).setup().get()
            // Either title shows that the screen has loaded its own catalogue before the absence
            // check below runs.
            assertTrue(settle { "Le Dernier Convoi" in o.texts() || "Canal Un HD" in o.texts() })
            assertFalse(adult.any { it in o.texts() })
        }
    }
}
