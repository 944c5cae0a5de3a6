/*
 * Checks that RemoteControlActivity opens a session on RemoteServer, shows its code, and passes
 * the keys and text a phone sends over a WebSocket to the StandIn relay. The test is one sequence:
 * a first session, closing it, a second session with a new code, then text reaching a field
 * focused in LoginActivity. Each stage relies on the state the previous one left.
 */
package com.dalnorel.androidtv

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.platform.app.InstrumentationRegistry
import com.dalnorel.stubs.StandIn
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemoteControlActivityTest {
    /** A phone joining session [code] on the relay stand-in. */
    private fun phone(code: String): WebSocket = OkHttpClient().newWebSocket(
        Request.Builder().url("ws://${StandIn.start()}/api/remote-control?code=$code&role=phone").build(), object : WebSocketListener() {})

    /**
     * Each key message counts as one received command, so the two keys sent below must show
     * "Commandes reçues : 2".
     */
    private fun WebSocket.key(name: String) = send("""{"type":"key","key":"$name"}""")

    @Test
    fun thePhonesKeysAndTextReachTheForegroundScreenAcrossSessions() {
        System.setProperty("dalnorel.backend", StandIn.start())
        // Out of touch mode, keys move focus as they would on a TV.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val remote = Robolectric.buildActivity(RemoteControlActivity::class.java).setup().get()
        val server = RemoteServer.current()!!
        // currentCode is null until the session opens, so this waits until a code exists and the
        // screen shows it.
        assertTrue(settle { server.currentCode?.let { it in remote.texts() } == true })
        val first = server.currentCode!!
        phone(first).run { key("down"); key("ok") }
        assertTrue(settle { "📱 Téléphone connecté" in remote.texts() && "Commandes reçues : 2" in remote.texts() })
        // Down then ok must start some activity; its class is only recorded here so the second
        // session can be compared with it.
        val opened = shadowOf(remote).nextStartedActivity?.component?.className
        assertTrue(opened != null)

        remote.click("Fermer la session")
        assertTrue("En attente du téléphone…" in remote.texts() && first !in remote.texts())
        remote.click("Ouvrir une session")
        // The new code must differ from the first, which shows that closing dropped the old
        // session.
        assertTrue(settle { server.currentCode?.let { it != first && it in remote.texts() } == true })
        val phone = phone(server.currentCode!!)
        phone.key("ok")
        assertTrue(settle { shadowOf(remote).peekNextStartedActivity() != null })
        // The single "ok" of the second session must open the same class the first session opened.
        assertEquals(opened, shadowOf(remote).nextStartedActivity.component?.className)

        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Index 1 is the second editable field of the login screen; it is focused so the phone's
        // text goes there.
        login.nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }[1].config[SemanticsActions.RequestFocus].action!!()
        phone.send("""{"type":"text","text":"http://tv.example"}""")
        // Any node's EditableText may match, so the check does not depend on which field took the
        // text.
        assertTrue(settle { login.nodes().any { it.config.getOrNull(SemanticsProperties.EditableText)?.text == "http://tv.example" } })
    }
}
