/*
 * Tests a watch-party room from both ends: the TV activity opens the room, and a phone joins it
 * over an OkHttp WebSocket. Frames the phone receives collect in a queue that the tests read with
 * a timeout. The TV side is read from its on-screen texts, the intents it starts and the
 * application's broadcasts. Setup keeps an order: catalogue, then activity, then phone, because
 * the phone needs the room code the activity shows.
 */
package com.dalnorel.androidtv

import com.dalnorel.stubs.StandIn
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Watch party and its call against the party stand-in (issue 17); the phone is a WebSocket member of the test. */
@RunWith(RobolectricTestRunner::class)
class WatchPartyTest {
    /**
     * OkHttp's listener thread fills this queue and the test thread drains it, so it must be a
     * blocking, thread-safe queue; frames that no test reads stay in it.
     */
    private val frames = LinkedBlockingQueue<JSONObject>()
    private lateinit var party: WatchPartyActivity
    private lateinit var phone: WebSocket

    @Before
    fun join() {
        loginToStandIn()
        val xc = XtreamClient(StandIn.panelUrl, StandIn.USER, StandIn.PASS)
        // The catalogue is filled before the activity is built, since the test later clicks one of
        // its films by name.
        InMemoryCatalog.setVod(xc.getVodStreams(), xc.getVodCategories())
        party = Robolectric.buildActivity(WatchPartyActivity::class.java).setup().get()
        assertTrue(settle { party.connected })
        assertTrue(party.roomCode!! in party.texts())
        // The phone joins with the code read from the TV and names itself Phone, which is the
        // label the call test looks for.
        phone = OkHttpClient().newWebSocket(Request.Builder().url("ws://${StandIn.start()}/api/party?room=${party.roomCode}&name=Phone").build(),
            object : WebSocketListener() { override fun onMessage(webSocket: WebSocket, text: String) { frames += JSONObject(text) } })
        // Two members means the TV and the phone.
        assertTrue(settle { party.memberCount == 2 })
    }

    @Test
    fun thePhoneChatsAsksToPlayAndFollowsTheTitlePickedOnTheTv() {
        phone.send("""{"type":"chat","text":"Salut la TV"}""")
        assertTrue(settle { "Salut la TV" in party.texts() })
        val movie = XtreamClient(StandIn.panelUrl, StandIn.USER, StandIn.PASS).movieUrl(102, "mp4")
        phone.send("""{"type":"relay","payload":{"kind":"play_request","url":"$movie","title":"Opération Brouillard","streamId":102}}""")
        assertTrue(settle { "• ▶ Lecture demandée par le téléphone : Opération Brouillard" in party.texts() })
        // The play request makes the TV start a player activity whose url extra is the exact movie
        // URL the phone sent.
        assertEquals(movie, shadowOf(party).nextStartedActivity.getStringExtra("url"))

        party.click("Le Dernier Convoi")
        assertEquals("Le Dernier Convoi", shadowOf(party).nextStartedActivity.getStringExtra("title"))
        // Frames of other types are skipped and consumed. A 10 s poll that times out gives null,
        // which ends the sequence, so first() throws and the test fails.
        val sync = generateSequence { frames.poll(10, TimeUnit.SECONDS) }.first { it.optString("type") == "sync" }
        assertEquals("play" to 101, sync.getString("action") to sync.getInt("streamId"))

        phone.send("""{"type":"sync","action":"pause","positionMs":42000}""")
        // The phone's pause at 42000 ms reaches the TV's app as a broadcast that carries
        // positionMs.
        assertTrue(settle { shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.any { it.getLongExtra("positionMs", 0) == 42000L } })

        // A member asking for the catalogue gets the server's address, not the account.
        phone.send("""{"type":"relay","payload":{"kind":"catalog_request"}}""")
        val offer = generateSequence { frames.poll(10, TimeUnit.SECONDS) }.first { it.optString("type") == "relay" }.getJSONObject("payload")
        assertEquals(listOf("catalog_offer", StandIn.panelUrl, false, false), listOf(offer.getString("kind"), offer.getString("server"), offer.has("user"), offer.has("pass")))
    }

    @Test
    fun theCallJoinsThePartyRoom() {
        party.click("📞 Appel audio")
        val call = Robolectric.buildActivity(VideoCallActivity::class.java, shadowOf(party).nextStartedActivity).setup().get()
        // The TV is in the room twice (the party and the call), the phone once: each shows once.
        assertTrue(settle { "2 dans la salle · audio et vidéo" in call.texts() && "Phone" in call.texts() })
        // Only member labels are kept, in screen order: the TV appears once as TV (vous), never as
        // plain TV, and the phone follows.
        assertEquals(listOf("TV (vous)", "Phone"), call.texts().filter { it in setOf("TV (vous)", "TV", "Phone") })
        call.click("📷 Couper la caméra")
        assertTrue("📷 Caméra coupée · 🎤" in call.texts())
        call.click("Raccrocher")
        assertTrue(call.isFinishing)
    }
}
