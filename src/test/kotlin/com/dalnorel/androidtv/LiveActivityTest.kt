package com.dalnorel.androidtv

import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import com.dalnorel.stubs.StandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class LiveActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private var screen: ActivityController<LiveActivity>? = null
    private val all = listOf("Canal Un HD", "Deux Rivières", "Télé Locale", "Info Continue", "Sport Direct")

    /** Logged in to the panel stand-in, Live TV open with its channels shown. */
    private fun open(): LiveActivity {
        System.setProperty("dalnorel.backend", StandIn.start())
        app.getSharedPreferences("dalnorel-native", Context.MODE_PRIVATE).edit().putString("xtream_server", StandIn.panelUrl)
            .putString("xtream_user", StandIn.USER).putString("xtream_pass", StandIn.PASS).commit()
        val live = Robolectric.buildActivity(LiveActivity::class.java).setup().also { screen = it }.get()
        assertTrue(settle { "Canal Un HD" in live.texts() })
        return live
    }

    /** Compose's main dispatcher stays stuck for the next test if this one ends with its message queued. */
    @After
    fun close() {
        screen?.pause()?.stop()?.destroy()
        settle { shadowOf(Looper.getMainLooper()).nextScheduledTaskTime == Duration.ZERO }
    }

    private fun LiveActivity.channels() = texts().filter { it in all }

    @Test
    fun aCategoryAndASearchNarrowTheChannels() {
        val live = open()
        assertEquals(all, live.channels())
        live.click("FR | Généralistes")
        assertEquals(all.take(3), live.channels())
        live.type(0, "deux")
        assertEquals(listOf("Deux Rivières"), live.channels())
    }

    @Test
    fun aClickStartsThePlayerOnTheShownListWithTheChannelNumbers() {
        val live = open()
        live.click("☰ Liste")
        live.type(0, "o")
        live.click("Sport Direct")
        val player = shadowOf(live).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component?.className)
        assertEquals("${StandIn.panelUrl}/live/${StandIn.USER}/${StandIn.PASS}/321", player.getStringExtra("url"))
        assertEquals("Sport Direct", player.getStringExtra("title"))
        assertArrayEquals(intArrayOf(303, 311, 321), player.getIntArrayExtra("liveChannelIds"))
        assertArrayEquals(arrayOf("Télé Locale", "Info Continue", "Sport Direct"), player.getStringArrayExtra("liveChannelNames"))
        assertArrayEquals(intArrayOf(3, 4, 5), player.getIntArrayExtra("liveChannelNums"))
        assertEquals(2, player.getIntExtra("liveCurrentIndex", -1))
        assertTrue(player.getBooleanExtra("showZapInfo", false))
    }

    @Test
    fun guideReplayFromTheLongPressMenuOpensTheGuideOnTheChannel() {
        val live = open()
        live.click("Canal Un HD", SemanticsActions.OnLongClick)
        val menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        menu.clickOnItem(menu.items.indexOf("↺ Guide Replay"))
        val guide = shadowOf(app).nextStartedActivity
        assertEquals(EPGActivity::class.java.name, guide.component?.className)
        assertEquals(301, guide.getIntExtra("stream_id", -1))
    }
}
