/*
 * Drives the Live TV screen against the StandIn panel under Robolectric, in a landscape television
 * configuration. Each test calls open first. It points the backend property at StandIn, stores the
 * panel address and credentials in the preferences the activity reads, builds the activity and
 * waits until the first channel name shows. channels keeps only the screen texts that are among
 * the five known names, in screen order, so assertions compare ordered lists. The tests cover
 * category and search filtering, the extras given to the player, and the long-press menu.
 */
package com.dalnorel.androidtv

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import com.dalnorel.stubs.StandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class LiveActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The five channel names in the order the screen lists them. The category test compares
     * against take(3), so it relies on the first three being the ones in that category.
     */
    private val all = listOf("Canal Un HD", "Deux Rivières", "Télé Locale", "Info Continue", "Sport Direct")

    /** Logged in to the panel stand-in, Live TV open with its channels shown. */
    private fun open(): LiveActivity {
        // The backend property and the credentials must be stored before the activity is built,
        // because setup runs its creation and first load.
        System.setProperty("dalnorel.backend", StandIn.start())
        app.getSharedPreferences("dalnorel-native", Context.MODE_PRIVATE).edit().putString("xtream_server", StandIn.panelUrl)
            .putString("xtream_user", StandIn.USER).putString("xtream_pass", StandIn.PASS).commit()
        val live = Robolectric.buildActivity(LiveActivity::class.java).setup().get()
        assertTrue(settle { "Canal Un HD" in live.texts() })
        return live
    }

    private fun LiveActivity.channels() = texts().filter { it in all }

    @Test
    fun aCategoryAndASearchNarrowTheChannels() {
        val live = open()
        assertTrue("5 chaîne(s)" in live.texts())
        // Picking the category shrinks both the list and its count label, from 5 to 3.
        live.click("FR | Généralistes")
        assertTrue(settle { live.channels() == all.take(3) && "3 chaîne(s)" in live.texts() })
        // Lower-case "deux" matches "Deux Rivières", so the search ignores case.
        live.type(0, "deux")
        assertTrue(settle { live.channels() == listOf("Deux Rivières") })
    }

    @Test
    fun aClickStartsThePlayerOnTheShownListWithTheChannelNumbers() {
        val live = open()
        live.click("☰ Liste")
        // "n" keeps Canal Un HD and Info Continue. The click below then works on this two-entry
        // list, not on the full bouquet.
        live.type(0, "n")
        assertTrue(settle { live.channels() == listOf("Canal Un HD", "Info Continue") })
        live.click("Info Continue")
        val player = shadowOf(live).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component?.className)
        assertEquals("${StandIn.panelUrl}/live/${StandIn.USER}/${StandIn.PASS}/311", player.getStringExtra("url"))
        assertEquals("Info Continue", player.getStringExtra("title"))
        // The player gets only the filtered list: its ids, names and display numbers (1 and 4).
        // Index 1 points at Info Continue inside that two-entry list.
        assertArrayEquals(intArrayOf(301, 311), player.getIntArrayExtra("liveChannelIds"))
        assertArrayEquals(arrayOf("Canal Un HD", "Info Continue"), player.getStringArrayExtra("liveChannelNames"))
        assertArrayEquals(intArrayOf(1, 4), player.getIntArrayExtra("liveChannelNums"))
        assertEquals(1, player.getIntExtra("liveCurrentIndex", -1))
        assertTrue(player.getBooleanExtra("showZapInfo", false))
    }

    @Test
    fun guideReplayFromTheLongPressMenuOpensTheGuideOnTheChannel() {
        val live = open()
        live.click("Canal Un HD", SemanticsActions.OnLongClick)
        val menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // The menu item is found by its label, so moving it within the menu does not break the
        // test. The guide starts on the application, not the Live activity, so it is read from the
        // app's shadow.
        menu.clickOnItem(menu.items.indexOf("↺ Guide Replay"))
        val guide = shadowOf(app).nextStartedActivity
        assertEquals(EPGActivity::class.java.name, guide.component?.className)
        assertEquals(301, guide.getIntExtra("stream_id", -1))
    }
}
