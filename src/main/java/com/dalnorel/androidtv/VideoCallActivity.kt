/*
 * Joins a room's call over a WebSocket, keeps the member names the server reports in a Compose
 * state list, and draws a call screen from that list. onCreate builds the socket URL from the
 * intent extras. The listener's message handler replaces the list on the UI thread, so the header
 * count and the tiles recompose after each "users" message. The camera and microphone toggles are
 * local remembered booleans that change only the texts and chip states shown. Hanging up finishes
 * the activity, and onDestroy then closes the socket.
 */
package com.dalnorel.androidtv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import java.net.URLEncoder
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * The party room's call (extras room, name, mode "tv" | "camera" | "mic"): joins the room as `name` and shows
 * who is in it. Camera and microphone are stand-ins here: a preview tile and an on/off state.
 */
class VideoCallActivity : ComponentActivity() {
    /**
     * Kept so onDestroy can close the socket; it stays null when onCreate finishes early because
     * the room extra is missing.
     */
    private var ws: WebSocket? = null
    /**
     * Snapshot state list that only the UI thread writes to. Reading it inside setContent makes
     * the header count and the member tiles recompose whenever it is replaced.
     */
    private val members = mutableStateListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeFullscreen(this)
        // Without a room extra the activity finishes at once, and no socket is opened and no
        // content is set.
        val room = intent.getStringExtra("room") ?: return finish()
        val name = intent.getStringExtra("name") ?: "TV"
        val mode = intent.getStringExtra("mode") ?: "tv"
        // Only the name is URL-encoded before it is appended; for example, the name "Salon TV"
        // becomes "&name=Salon+TV".
        val url = backend("wss://party-host.example/api/party?room=$room&name=") + URLEncoder.encode(name, "UTF-8")
        ws = OkHttpClient().newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val o = JSONObject(text)
                // Only messages whose type is "users" and that carry a members array are used; any
                // other message returns without touching the list.
                val a = o.optJSONArray("members")?.takeIf { o.optString("type") == "users" } ?: return
                // A member object with no name yields "" through optString, so it still counts as
                // one entry.
                val names = List(a.length()) { a.getJSONObject(it).optString("name") }
                // OkHttp calls listeners on its own thread, so the list is swapped on the UI
                // thread. Clearing it first makes members who have left disappear.
                runOnUiThread { members.clear(); members.addAll(names) }
            }
        })
        setContent {
            MaterialTheme {
                // Audio-only mode ("mic") starts with the camera off. remember keeps both toggles
                // across recompositions, but not when the activity is recreated.
                var camera by remember { mutableStateOf(mode != "mic") }
                var mic by remember { mutableStateOf(true) }
                Column(Modifier.fillMaxSize().background(Color(0xFF050505))) {
                    // The count leaves out entries equal to the local name and adds one for self.
                    // For example, members ["TV", "Ana", "Ana"] with name "TV" gives 2 + 1 = 3.
                    PageHeader("Appel — salle $room", "${members.count { it != name } + 1} dans la salle · " + if (mode == "mic") "audio" else "audio et vidéo", "📞", Color(0xFF7E57C2))
                    Row(Modifier.padding(36.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        CallTile("$name (vous)", (if (camera) "📷 Aperçu caméra" else "📷 Caméra coupée") + if (mic) " · 🎤" else " · 🔇")
                        // Entries equal to the local name are skipped, since the self tile above
                        // already represents them.
                        for (m in members.filter { it != name }) CallTile(m, "🔊 En ligne")
                    }
                    Row(Modifier.padding(horizontal = 36.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        TabChip(if (mic) "🎤 Couper le micro" else "🎤 Activer le micro", !mic) { mic = !mic }
                        TabChip(if (camera) "📷 Couper la caméra" else "📷 Activer la caméra", !camera) { camera = !camera }
                        // Finishing the activity leads to onDestroy, which closes the socket.
                        TabChip("Raccrocher", false) { finish() }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // 1000 is the WebSocket normal-closure status code.
        ws?.close(1000, "bye")
        super.onDestroy()
    }
}

/**
 * Fixed 220×140 dp card: SpaceBetween pushes the status line to the top and the name to the
 * bottom.
 */
@Composable
private fun CallTile(name: String, state: String) = Column(
    Modifier.size(220.dp, 140.dp).background(Color(0xFF222222), RoundedCornerShape(10.dp)).padding(14.dp),
    verticalArrangement = Arrangement.SpaceBetween,
) {
    Text(state, color = Color(0xFFAAAAAA), fontSize = 12.sp)
    Text(name, color = Color.White, fontSize = 15.sp)
}
