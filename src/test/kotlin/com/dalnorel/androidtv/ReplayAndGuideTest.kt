/*
 * Runs ReplayActivity and EPGActivity against the StandIn panel with a saved login, and checks the
 * channels shown, programme times and the player intents they build. Screens are opened through
 * open, which records their controllers so close can destroy them and drain the main looper before
 * the next test. Expected programmes come from StandIn.data through firstOf, counted from the
 * local midnight held in today.
 */
package com.dalnorel.androidtv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.dalnorel.stubs.StandIn
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** Replay and TV guide against the panel stand-in (issue 10). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class ReplayAndGuideTest {
    /**
     * A getter, so each use reads the application Robolectric currently provides.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Local midnight of today in epoch seconds, from the millisecond value divided by 1000; JUnit
     * builds a new instance for each test, so it is computed per test.
     */
    private val today = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis / 1000

    @Before
    fun loggedIn() {
        System.setProperty("dalnorel.backend", StandIn.start())
        // commit writes synchronously, so the login is in place before any activity reads it.
        app.getSharedPreferences("dalnorel-native", Context.MODE_PRIVATE).edit()
            .putString("xtream_server", StandIn.panelUrl).putString("xtream_user", StandIn.USER).putString("xtream_pass", StandIn.PASS).commit()
    }

    private val opened = mutableListOf<ActivityController<*>>()

    /**
     * The reified type picks both the activity and its intent target, and stream_id is only added
     * when given.
     */
    private inline fun <reified A : Activity> open(streamId: Int? = null): A =
        Robolectric.buildActivity(A::class.java, Intent(app, A::class.java).apply { streamId?.let { putExtra("stream_id", it) } }).setup()
            .also { opened += it }.get()

    /** Compose's main dispatcher stays stuck for the next test if this one ends with its message queued. */
    @After
    fun close() {
        // Each opened screen goes through pause, stop and destroy in lifecycle order.
        opened.forEach { it.pause().stop().destroy() }
        // Idles until the main looper reports no scheduled task (Duration.ZERO), or until settle's
        // 10 s limit.
        settle { shadowOf(Looper.getMainLooper()).nextScheduledTaskTime == Duration.ZERO }
    }

    /** The first programme of the stand-in's guide [epg] starting on the day from [from]. */
    private fun firstOf(epg: String, from: Long) = StandIn.data.programmes(epg, from, from + 86_400).first { it.start >= from }

    @Test
    fun replayListsArchiveChannelsAndPlaysAProgrammeOfYesterdayThroughTimeshift() {
        val replay = open<ReplayActivity>()
        // The channel list arrives over the network, so this waits for it.
        assertTrue(settle { "Canal Un HD" in replay.texts() })
        val texts = replay.texts()
        assertTrue(listOf("Canal Un HD", "Deux Rivières", "Info Continue").all { it in texts })
        // Only the three channels above are expected; Télé Locale and Sport Direct must not be
        // listed.
        assertFalse("Télé Locale" in texts || "Sport Direct" in texts)

        replay.click("Hier")
        // Yesterday starts 86 400 seconds before today's midnight, and firstOf takes the first
        // programme starting at or after that.
        val p = firstOf("canalun.fr", today - 86_400)
        // programTimes gives the time line the screen is expected to show for the programme.
        assertTrue(settle { programTimes(p.start, p.end) in replay.texts() && p.title in replay.texts() })
        replay.click(p.title)
        val play = shadowOf(replay).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component?.className)
        // The timeshift start is formatted in UTC from seconds times 1000; for example a start of
        // 0 gives "1970-01-01:00-00".
        val start = SimpleDateFormat("yyyy-MM-dd:HH-mm").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(p.start * 1000)
        // The duration segment is in minutes, (end - start) / 60, so a 5 400-second programme
        // gives 90.
        assertEquals("${StandIn.panelUrl}/timeshift/${StandIn.USER}/${StandIn.PASS}/${(p.end - p.start) / 60}/$start/301", play.getStringExtra("url"))
    }

    @Test
    fun theGuideExpandsAChannelIntoItsProgrammesAndPlaysItLiveWithTheBouquet() {
        val guide = open<EPGActivity>()
        assertTrue(settle { "Info Continue" in guide.texts() })
        guide.click("Info Continue")
        val p = firstOf("infocontinue.fr", today)
        assertTrue(settle { programTimes(p.start, p.end) in guide.texts() && p.title in guide.texts() })
        // Clicking the channel expanded it, which shows this button.
        guide.click("▶ Regarder en direct")
        val play = shadowOf(guide).nextStartedActivity
        assertEquals("${StandIn.panelUrl}/live/${StandIn.USER}/${StandIn.PASS}/311", play.getStringExtra("url"))
        // The player gets the whole bouquet in list order, and index 3 is the position of 311, the
        // stream in the live URL.
        assertEquals(listOf(301, 302, 303, 311, 321), play.getIntArrayExtra("liveChannelIds")!!.toList())
        assertEquals(3, play.getIntExtra("liveCurrentIndex", -1))
    }

    @Test
    fun theGuideStartedWithAStreamIdOpensOnThatChannel() {
        // 302 goes in as the stream_id extra.
        val guide = open<EPGActivity>(302)
        val p = firstOf("deuxrivieres.fr", today)
        assertTrue(settle { p.title in guide.texts() && "Deux Rivières" in guide.texts() })
        // Scrolled to it: the channel before it is out of view.
        assertFalse("Canal Un HD" in guide.texts())
    }
}
