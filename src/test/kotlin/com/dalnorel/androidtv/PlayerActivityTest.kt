/*
 * Runs the player activity under Robolectric with the extras its callers pass, on media served by
 * the StandIn panel. setUp points the backend at StandIn, stores its credentials, empties
 * EpgLiveCache and installs AacDecoder. launch turns typed pairs into intent extras and runs the
 * activity through setup. until advances the main looper in 100 ms steps, with short real sleeps,
 * so network threads and the player's clock both move on. nodes and texts read the Compose
 * overlays by walking every RootForTest in the view tree. Tests cover resume and history,
 * next-episode chaining, back handling, live zapping, speed, audio offset and replays.
 */
package com.dalnorel.androidtv

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.dalnorel.stubs.AacDecoder
import com.dalnorel.stubs.StandIn
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.audio.AudioSink

/** PlayerActivity started with its companion's extras on the stand-in's media (issue 8). */
@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var xc: XtreamClient

    @Before
    fun setUp() {
        System.setProperty("dalnorel.backend", StandIn.start())
        xc = XtreamClient(StandIn.panelUrl, StandIn.USER, StandIn.PASS)
        app.getSharedPreferences("dalnorel-native", Context.MODE_PRIVATE).edit().putString("xtream_server", StandIn.panelUrl)
            .putString("xtream_user", StandIn.USER).putString("xtream_pass", StandIn.PASS).commit()
        EpgLiveCache.clearAll()
        AacDecoder.install()
    }

    /**
     * Each value's runtime type picks the putExtra overload. Any Array is stored as a string array
     * of its elements' toString, and values of other types are not added.
     */
    private fun launch(vararg extras: Pair<String, Any>): ActivityController<PlayerActivity> {
        val intent = Intent(app, PlayerActivity::class.java)
        for ((k, v) in extras) when (v) {
            is String -> intent.putExtra(k, v); is Int -> intent.putExtra(k, v); is Long -> intent.putExtra(k, v)
            is Boolean -> intent.putExtra(k, v); is IntArray -> intent.putExtra(k, v)
            is Array<*> -> intent.putExtra(k, v.map { it.toString() }.toTypedArray())
        }
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
    }

    /** Runs the main looper (and its clock) while network threads work, until [cond] holds. */
    private fun until(seconds: Int = 20, cond: () -> Boolean): Boolean {
        // Deadline in nanoseconds: the default 20 s is 20,000,000,000 ns.
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (!cond()) {
            if (System.nanoTime() > end) return false
            // idleFor also moves the looper's clock, so delayed callbacks such as overlay timeouts
            // can fire. The sleep gives network and player threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        return true
    }

    /**
     * Pre-order list of a view and all its descendants, used to find every Compose root inside the
     * decor view.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun nodes(a: PlayerActivity): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        // The unmerged tree keeps each text on its own node, so a row's labels are seen one by
        // one.
        views(a.window.decorView).filterIsInstance<RootForTest>().forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun texts(a: PlayerActivity) = nodes(a).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList() }

    private fun key(a: PlayerActivity, code: Int) {
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /**
     * The programme title scheduled now for that guide id in the StandIn data; the !! fails the
     * test if none is scheduled.
     */
    private fun nowOn(epgId: String) = StandIn.data.nowOn(epgId)!!.title

    @Test
    fun movieSeeksToItsResumePointAndRecordsItInHistory() {
        // The stand-in's film clip lasts 60 s, so the resume point lies inside it.
        val a = launch("url" to xc.movieUrl(101, "mp4"), "title" to "Le Dernier Convoi", "resumeMs" to 1_500L).get()
        // The player has already sought to the 1.5 s resume point by the time setup returns.
        assertTrue(a.player!!.currentPosition >= 1_500L)
        // single() also checks that exactly one history entry was written.
        val e = LocalStore.getHistory(app).single()
        assertEquals(listOf<Any>("movie", 101, "Le Dernier Convoi", 1_500L), listOf(e.kind, e.id, e.title, e.positionMs))
    }

    @Test
    fun anEndedEpisodeStartsTheNextOneOfTheSeries() {
        val c = launch("url" to xc.episodeUrl(20103, "mp4"), "title" to "Le naufrage", "poster" to "cover.png", "seriesId" to 201, "seriesName" to "Les Gardiens du Phare", "seasonIndex" to 0, "episodeIndex" to 2)
        val shadow = shadowOf(c.get())
        var next: Intent? = null
        // next is assigned inside the condition, so the intent that ended the wait is kept.
        assertTrue(until { next = shadow.nextStartedActivity; next != null })
        // The last episode of season 1 goes on to the first of season 2.
        assertEquals(xc.episodeUrl(20201, "mp4"), next!!.getStringExtra("url"))
        // Indexes are zero-based: season 0, episode 2 is followed by season 1, episode 0. The
        // poster and series name carry over.
        assertEquals(listOf<Any?>("Le retour", "cover.png", "Les Gardiens du Phare", 1, 0), listOf(next!!.getStringExtra("title"), next!!.getStringExtra("poster"), next!!.getStringExtra("seriesName"), next!!.getIntExtra("seasonIndex", -1), next!!.getIntExtra("episodeIndex", -1)))
        assertTrue(c.get().isFinishing)
        // A series without episodes, or a server answering an error, has no next episode.
        assertNull(runBlocking { nextEpisodeSpec(c.get(), 999, 0, 0) })
        // The stored server now points at a path the panel answers with an error, so the lookup
        // yields null.
        app.getSharedPreferences("dalnorel-native", Context.MODE_PRIVATE).edit().putString("xtream_server", StandIn.panelUrl + "/absent").commit()
        assertNull(runBlocking { nextEpisodeSpec(c.get(), 201, 0, 0) })
    }

    @Test
    fun aHeldBackReturnsHomeAndAShortOneLeaves() {
        val a = launch("url" to xc.movieUrl(104, "mp4"), "title" to "La Cavale").get()
        // Back events with repeat counts 0 and 1 do not leave the player.
        for (repeat in 0..1) a.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, repeat))
        assertFalse(a.isFinishing)
        // The third event, repeat 2, counts as a held back and starts the home.
        a.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 2))
        assertEquals(NativeHomeActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        val b = launch("url" to xc.movieUrl(104, "mp4"), "title" to "La Cavale").get()
        // A single short press finishes the player without starting anything.
        key(b, KeyEvent.KEYCODE_BACK)
        assertTrue(b.isFinishing)
        assertNull(shadowOf(b).nextStartedActivity)
    }

    @Test
    fun liveBouquetZapsByKeysDigitsAndGuideWithProgrammeOverlays() {
        // Ids line up with the display numbers below: 301 is 1, 311 is 11, 321 is 21.
        val ids = intArrayOf(301, 302, 303, 311, 321)
        val c = launch(
            "url" to xc.liveUrl(301), "title" to "Canal Un HD", "liveChannelIds" to ids,
            "liveChannelNames" to arrayOf("Canal Un HD", "Deux Rivières", "Télé Locale", "Info Continue", "Sport Direct"),
            "liveChannelLogos" to ids.map { "${StandIn.panelUrl}/img/channel/$it.png" }.toTypedArray(),
            "liveChannelNums" to intArrayOf(1, 2, 3, 11, 21), "liveCurrentIndex" to 0, "showZapInfo" to true,
        )
        val a = c.get()
        val prefs = app.getSharedPreferences("player_prefs", Context.MODE_PRIVATE)
        // toString turns a missing URI into "null", which never equals a stream address.
        val playing = { a.player?.currentMediaItem?.localConfiguration?.uri.toString() }
        assertTrue(until { nowOn("canalun.fr") in texts(a) })

        // Channel up moves from index 0 to 302, plays it, stores it as the current channel and
        // shows its name and programme.
        key(a, KeyEvent.KEYCODE_CHANNEL_UP)
        assertEquals(xc.liveUrl(302), playing())
        assertEquals(302, prefs.getInt("current_live_channel_id", -1))
        assertTrue(until { texts(a).containsAll(listOf("Deux Rivières", nowOn("deuxrivieres.fr"))) })

        // Digits name the display number: 2 then 1 is "21", Sport Direct.
        key(a, KeyEvent.KEYCODE_2); key(a, KeyEvent.KEYCODE_1)
        assertTrue(until { playing() == xc.liveUrl(321) })
        // Once the zap info has gone, the controller brings the EPG banner with the number.
        assertTrue(until { a.zapInfoView == null })
        // OK then brings the banner with display number 21, its name and its current programme.
        key(a, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(until { texts(a).containsAll(listOf("21", "Sport Direct", nowOn("sportdirect.fr"))) })

        key(a, KeyEvent.KEYCODE_GUIDE)
        // The guide overlay exists right after the key; its rows fill in once the guide data has
        // loaded.
        assertNotNull(a.guideOverlayView)
        assertTrue(until { "Guide des chaînes" in texts(a) && nowOn("infocontinue.fr") in texts(a) })
        var row = nodes(a).first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "Info Continue" } == true }
        // Climbs from the name's text node to the clickable row.
        while (row.config.getOrNull(SemanticsActions.OnClick) == null) row = row.parent!!
        row.config[SemanticsActions.OnClick].action!!()
        // Choosing a row closes the guide, plays 311 and sets the player title to that channel.
        assertEquals(null, a.guideOverlayView)
        assertEquals(xc.liveUrl(311), playing())
        assertEquals("Info Continue", a.findViewById<TextView>(R.id.titleView).text.toString())

        // Opening another channel keeps the one it replaces as the last.
        launch("url" to xc.liveUrl(301), "title" to "Canal Un HD", "liveChannelIds" to ids, "liveCurrentIndex" to 0)
        // 311 was playing in the first player, so it is stored as the last channel when the new
        // launch opens 301.
        assertEquals(311, prefs.getInt("last_live_channel_id", -1))
    }

    @Test
    fun theSpeedMenuChangesThePlaybackSpeed() {
        val a = launch("url" to xc.movieUrl(104, "mp4"), "title" to "La Cavale").get()
        a.findViewById<TextView>(R.id.btnSpeed).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4)
        // Item 4 of the speed list sets 1.5x.
        assertEquals(1.5f, a.player!!.playbackParameters.speed)
    }

    @Test
    fun theAudioOffsetShiftsTheSoundAgainstThePictureUntilSetBackToZero() {
        val a = launch("url" to xc.movieUrl(104, "mp4"), "title" to "La Cavale").get()
        // The sink reports each jump of the sound's presentation times against what it has played.
        val jumpsUs = ArrayList<Long>()
        // Records, in microseconds, how far each sound jump lands from where the sink expected.
        a.player!!.addAnalyticsListener(object : AnalyticsListener {
            override fun onAudioSinkError(eventTime: AnalyticsListener.EventTime, audioSinkError: Exception) {
                (audioSinkError as? AudioSink.UnexpectedDiscontinuityException)?.let { jumpsUs += it.actualPresentationTimeUs - it.expectedPresentationTimeUs }
            }
        })
        // Each pass waits for playback, opens the menu, picks item 5 and then the offset label,
        // and waits for one more recorded jump: +1 s gives the first, back to 0 the second.
        for ((label, jumps) in listOf("+1s" to 1, "0 (normal)" to 2)) {
            assertTrue(until { a.player!!.isPlaying })
            key(a, KeyEvent.KEYCODE_MENU)
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5)
            pickInLatestDialog(label)
            assertTrue(until { jumpsUs.size == jumps })
        }
        // Within the 200 ms the sink lets pass unreported (the clip's first buffers drift by 128 ms).
        assertEquals(1_000_000.0, jumpsUs[0].toDouble(), 200_000.0)
        // Setting the offset back to zero undoes the shift, so the second jump is about −1,000,000
        // µs.
        assertEquals(-1_000_000.0, jumpsUs[1].toDouble(), 200_000.0)
    }

    @Test
    fun aReplayGoesThroughTheServerTranscode() {
        val start = java.time.LocalDateTime.of(2026, 12, 17, 21, 30).toEpochSecond(java.time.ZoneOffset.UTC)
        // The client drops the server's trailing slash, and the path holds the 60 passed as
        // duration, then the start formatted as date:hours-minutes, then the stream id.
        val url = XtreamClient(StandIn.panelUrl + "/", StandIn.USER, StandIn.PASS).timeshiftUrl(301, 60, start)
        assertEquals("${StandIn.panelUrl}/timeshift/${StandIn.USER}/${StandIn.PASS}/60/2026-12-17:21-30/301", url)
        val a = launch("url" to url, "title" to "Le Journal").get()
        // The media item finally played is on the backend's transcode path, not the timeshift
        // address passed in.
        assertTrue(until { a.player?.currentMediaItem?.localConfiguration?.uri.toString().contains("/api/transcode/") })
    }
}
