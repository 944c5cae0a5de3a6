package com.dalnorel.androidtv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.tv.material3.MaterialTheme
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class WatchPartyActivity : ComponentActivity() {

    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()
    private var ws: WebSocket? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Code de salle actuellement actif (utilisé pour la reconnexion). */
    @Volatile private var activeRoomCode: String? = null

    /** Compteur d'échecs consécutifs de connexion WebSocket. */
    @Volatile private var reconnectAttempts = 0

    val messages = mutableStateListOf<ChatMessage>()
    var roomCode: String? by mutableStateOf(null); private set
    var connected: Boolean by mutableStateOf(false)
    var memberCount: Int by mutableStateOf(0)

    /**
     * Sets the picked content as the current party content, sends a `play`
     * sync message and, when a direct stream URL is available, opens the
     * native player on it.
     */
    fun pickAndPlayContent(c: PartyContent) {
        // Local sync
        WatchPartySession.setCurrentContent(c.title, c.poster, c.id, c.kind, c.ext ?: "mp4")
        WatchPartySession.sendSync("play", 0)

        // Local system message
        mainHandler.post {
            messages.add(ChatMessage("Système", "▶ Diffusion lancée : ${c.title}", isSys = true))
        }

        // If we have a direct stream URL, also launch the native player
        c.srcUrl?.let { url ->
            val intent = Intent(this, PlayerActivity::class.java).apply {
                putExtra("url", url)
                putExtra("title", c.title)
                if (c.poster != null) putExtra("poster", c.poster)
            }
            startActivity(intent)
        }
    }

    /** Opens the native video-call activity with the current party room as channel. */
    fun openVideoCall() {
        val room = roomCode ?: return
        val intent = Intent(this, VideoCallActivity::class.java).apply {
            putExtra("room", room)
            putExtra("name", "TV")
            putExtra("mode", "tv")
        }
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeFullscreen(this)
        setContent { MaterialTheme { WatchPartyScreen(activity = this) } }
        createRoomAndConnect()
    }

    private fun createRoomAndConnect() {
        kotlinx.coroutines.GlobalScope.launch {
            try {
                val jsonBody = "".toRequestBody("application/json".toMediaType())
                val response = withContext(Dispatchers.IO) {
                    client.newCall(
                        Request.Builder()
                            .url("$API_BASE/api/party/create-room")
                            .post(jsonBody)
                            .build()
                    ).execute()
                }
                val json = response.body?.string()?.let { JSONObject(it) }
                val code = json?.optString("code")?.takeIf { it.isNotBlank() }
                if (code == null) {
                    mainHandler.post { messages.add(ChatMessage("Système", "Impossible de créer la salle (api indispo)", isSys = true)) }
                    return@launch
                }
                roomCode = code

                publishRoomToRemoteServer(code)

                // Now open native WebSocket
                connectWs(code)

            } catch (e: Exception) {
                Log.e("WatchParty", "create room failed", e)
                mainHandler.post { messages.add(ChatMessage("Système", "Erreur réseau: ${e.message}", isSys = true)) }
            }
        }
    }

    /** Publie la salle active via le RemoteServer courant, s'il existe. */
    private fun publishRoomToRemoteServer(code: String) {
        try {
            RemoteServer.current()?.setActivePartyRoom(code)
        } catch (_: Exception) {
        }
    }

    private fun connectWs(code: String) {
        activeRoomCode = code
        val wsUrl = "wss://party-host.example/api/party?room=$code&name=TV"
        Log.i("WatchParty", "Opening WS to $wsUrl (attempt #${reconnectAttempts + 1})")

        val request = Request.Builder().url(wsUrl).build()
        ws = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                reconnectAttempts = 0
                connected = true
                Log.i("WatchParty", "WS open for room $roomCode")
                publishCredentialsToRoom(webSocket)
                WatchPartySession.sender = WatchPartyActivityConnectWsOnOpenLambda(webSocket)
                if (WatchPartySession.roomCode == null) {
                    WatchPartySession.roomCode = code
                }
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    val obj = JSONObject(text)
                    when (obj.optString("type")) {
                        "chat" -> {
                            val m = obj.optJSONObject("msg") ?: return
                            mainHandler.post {
                                messages.add(ChatMessage(
                                    m.optString("name", "?"),
                                    m.optString("text", "")
                                ))
                            }
                        }
                        "users" -> {
                            val arr = obj.optJSONArray("members")
                            mainHandler.post { memberCount = arr?.length() ?: 0 }
                            publishCredentialsToRoom(webSocket)
                        }
                        "relay" -> {
                            // A member sends us a relayed payload
                            val payload = obj.optJSONObject("payload") ?: return
                            val from = obj.optString("from") ?: ""
                            Log.i("WatchParty", "relay received from $from: ${payload.optString("kind")}")
                            when (payload.optString("kind")) {
                                "play_request" -> handlePlayRequest(payload)
                                "catalog_request" -> {
                                    // Demande de catalogue — on renvoie nos credentials au demandeur
                                    sendCatalogOfferTo(webSocket, from)
                                }
                                else -> Log.d("WatchParty", "unknown relay kind: ${payload.optString("kind")}")
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.w("WatchParty", "onMessage failed", e)
                }
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                connected = false
                Log.w("WatchParty", "WS failure: ${t.message}")
                scheduleReconnect()
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                connected = false
                Log.i("WatchParty", "WS closed ($code): $reason")
                // On ferme volontairement (onDestroy) → 1000. On reconnecte pour toute autre raison.
                if (code != 1000) scheduleReconnect()
            }
        })
    }

    // ─── Catalogue offer : TV envoie ses credentials au membre demandeur ──
    private fun sendCatalogOfferTo(webSocket: WebSocket, targetMemberId: String) {
        try {
            val prefs = getSharedPreferences("dalnorel-native", Context.MODE_PRIVATE)
            val srv = prefs.getString("xtream_server", "")?.takeIf { it.isNotBlank() } ?: return
            val usr = prefs.getString("xtream_user", "")?.takeIf { it.isNotBlank() } ?: return
            val pwd = prefs.getString("xtream_pass", "")?.takeIf { it.isNotBlank() } ?: return

            val offer = JSONObject().apply {
                put("kind", "catalog_offer")
                put("server", srv)
                put("user", usr)
                put("pass", pwd)
            }
            val msg = JSONObject().apply {
                put("type", "relay")
                put("to", targetMemberId)
                put("payload", offer)
            }
            webSocket.send(msg.toString())
            Log.i("WatchParty", "Sent catalog_offer to $targetMemberId")
        } catch (e: Exception) {
            Log.w("WatchParty", "sendCatalogOfferTo failed", e)
        }
    }

    // ─── Server credentials publication ──────────────────────────────────────
    private fun publishCredentialsToRoom(webSocket: WebSocket) {
        // Volontairement vide : aucun credential n'est publié dans la salle party.
    }

    /**
     * Called when a play_request relay arrives from the phone companion.
     * Argument is the inner `payload` object:
     *   { "kind": "play_request", "title": "...", "url": "...", "poster": "..." }
     */
    private fun handlePlayRequest(payload: JSONObject) {
        try {
            val kind = payload.optString("kind", "movie")
            val url = payload.optString("url", "")
            val title = payload.optString("title", "")
            val poster = payload.optString("poster", "")
            val streamId = if (payload.has("streamId")) payload.optInt("streamId") else null
            val streamExt = payload.optString("streamExt", "mp4")
            if (url.isBlank()) return

            // Silent update of the current party content
            WatchPartySession.setCurrentContent(title, poster, streamId, kind, streamExt)

            // Launch the native player on the TV
            mainHandler.post {
                messages.add(ChatMessage("Système", "▶ Lecture demandée par le téléphone : $title", isSys = true))
                val intent = Intent(this, PlayerActivity::class.java).apply {
                    putExtra("url", url)
                    putExtra("title", title)
                    putExtra("poster", poster)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                }
                startActivity(intent)
            }
        } catch (e: Exception) {
            Log.w("WatchParty", "handlePlayRequest failed", e)
        }
    }

    /** Reconnexion différée (délai croissant, plafonné à 15 s) après perte de connexion WS. */
    private fun scheduleReconnect() {
        val code = activeRoomCode ?: return
        reconnectAttempts++
        if (reconnectAttempts > 5) {
            Log.w("WatchParty", "Giving up reconnect after $reconnectAttempts attempts")
            mainHandler.post {
                messages.add(ChatMessage("Système", "❌ Reconnexion impossible — vérifie ta connexion Wi-Fi", isSys = true))
            }
            return
        }
        val delayMs = (reconnectAttempts * 3000L).coerceAtMost(15_000L)
        Log.i("WatchParty", "Reconnect in ${delayMs}ms (attempt $reconnectAttempts)")
        mainHandler.postDelayed({ connectWs(code) }, delayMs)
    }

    override fun onDestroy() {
        activeRoomCode = null  // Empêche toute reconnexion dans onFailure/onClosed
        try { ws?.close(1000, "bye") } catch (_: Exception) {}
        WatchPartySession.sender = null
        WatchPartySession.roomCode = null
        super.onDestroy()
    }

    data class ChatMessage(val name: String, val text: String, val isSys: Boolean = false)
}
