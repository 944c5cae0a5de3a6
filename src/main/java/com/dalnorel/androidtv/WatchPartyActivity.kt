/*
 * Runs the TV side of a watch party. On creation the activity asks the backend over HTTP to create
 * a room, publishes the returned code to the current RemoteServer, then keeps a WebSocket open to
 * that room and reconnects with growing delays when it drops. Incoming socket JSON is routed by
 * its "type": chat lines and notices go into Compose state, sync actions are rebroadcast as an
 * app-local intent, member lists update the count, and relayed payloads can start the player or
 * get a catalog offer in reply. The activity's observable fields feed WatchPartyScreen, which
 * draws a searchable poster grid from the in-memory catalog beside the room QR code, the chat log
 * and the buttons. onDestroy clears the room code before closing the socket, so the resulting
 * close does not schedule another reconnect.
 */
package com.dalnorel.androidtv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import coil.compose.AsyncImage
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

/**
 * Base of the room-creation endpoint. Like the WebSocket URL in connectWs, it is passed through
 * backend() before use.
 */
private const val API_BASE = "https://party-host.example"

/**
 * Registered as a RemoteServer.MediaListener in publishRoomToRemoteServer, so the phone remote's
 * media commands reach openVideoCall. onDestroy removes the listener again.
 */
class WatchPartyActivity : ComponentActivity(), RemoteServer.MediaListener {

    /**
     * A read timeout of 0 turns off the read timeout, because the WebSocket can sit idle for long
     * stretches. The 20-second ping interval checks the connection instead. This one client serves
     * both the room-creation POST and the socket.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()
    /**
     * Holds the last socket opened by connectWs. Each reconnect replaces it, and onDestroy closes
     * whichever one is current with code 1000.
     */
    private var ws: WebSocket? = null
    /**
     * Main-looper handler. It moves state changes and activity starts off OkHttp callback threads
     * and delays reconnects. onDestroy clears every callback pending on it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Code de salle actuellement actif (utilisé pour la reconnexion). */
    @Volatile private var activeRoomCode: String? = null

    /** Compteur d'échecs consécutifs de connexion WebSocket. */
    @Volatile private var reconnectAttempts = 0

    /**
     * Snapshot-state list read by WatchPartyScreen. Every add in this class goes through
     * mainHandler.post, so the list is changed only on the main thread.
     */
    val messages = mutableStateListOf<ChatMessage>()
    /**
     * Set once the backend returns a non-blank code. While it is null, the screen shows that the
     * room is being created and openVideoCall does nothing.
     */
    var roomCode: String? by mutableStateOf(null); private set
    /**
     * Written directly from OkHttp callback threads in onOpen, onFailure and onClosed, not through
     * mainHandler.
     */
    var connected: Boolean by mutableStateOf(false)
    /**
     * Size of the "members" array from the latest "users" message. It is 0 when that array is
     * missing.
     */
    var memberCount: Int by mutableStateOf(0)

    /**
     * Sets the picked content as the current party content, sends a `play`
     * sync message and, when a direct stream URL is available, opens the
     * native player on it.
     */
    fun pickAndPlayContent(c: PartyContent) {
        // Local sync
        WatchPartySession.setCurrentContent(c.title, c.poster, c.id, c.kind, c.ext ?: "mp4")
        // Sent after the current content is set, with the extension falling back to "mp4". The
        // play sync carries position 0 ms, so playback starts from the beginning.
        WatchPartySession.sendSync("play", 0)

        // Local system message
        mainHandler.post {
            // Posted like every other message add, so the list is only changed on the main thread.
            messages.add(ChatMessage("Système", "▶ Diffusion lancée : ${c.title}", isSys = true))
        }

        // If we have a direct stream URL, also launch the native player
        c.srcUrl?.let { url ->
            val intent = Intent(this, PlayerActivity::class.java).apply {
                putExtra("url", url)
                putExtra("title", c.title)
                // When there is no poster, the extra is left out rather than set.
                if (c.poster != null) putExtra("poster", c.poster)
            }
            // Only reached when the content carries srcUrl. Without it, a pick only sets the
            // session content and sends the sync.
            startActivity(intent)
        }
    }

    /** Opens the native video-call activity with the current party room as channel. */
    fun openVideoCall(mode: String = "tv") {
        // Returns silently until createRoomAndConnect has set roomCode. Before that, the call
        // button and the remote's media commands have no effect.
        val room = roomCode ?: return
        val intent = Intent(this, VideoCallActivity::class.java).apply {
            putExtra("room", room)
            // The TV always joins under the fixed name "TV", the same name used in the WebSocket
            // URL.
            putExtra("name", "TV")
            // The screen's call button passes the default "tv". The remote supplies its own mode
            // through onOpenMedia.
            putExtra("mode", mode)
        }
        startActivity(intent)
    }

    /** The phone remote's open_video / open_mic join the party's call. */
    override fun onOpenMedia(mode: String) = openVideoCall(mode)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeFullscreen(this)
        // The UI is set before any network call. It first shows the connecting and room-creation
        // texts until roomCode and connected change.
        setContent { MaterialTheme { WatchPartyScreen(activity = this) } }
        // Starts the chain: room creation, then publishing to RemoteServer, then the WebSocket.
        createRoomAndConnect()
    }

    private fun createRoomAndConnect() {
        // GlobalScope is not tied to the activity, so the request can finish after the activity is
        // gone. The isDestroyed check below stops it from setting state or connecting in that
        // case.
        kotlinx.coroutines.GlobalScope.launch {
            try {
                val jsonBody = "".toRequestBody("application/json".toMediaType())
                // The blocking execute() runs on the IO dispatcher, and the coroutine resumes
                // afterwards with the response.
                val response = withContext(Dispatchers.IO) {
                    client.newCall(
                        Request.Builder()
                            .url(backend("$API_BASE/api/party/create-room"))
                            .post(jsonBody)
                            .build()
                    ).execute()
                }
                // A missing body gives null, which takes the "cannot create" branch. A body that
                // is not JSON throws and ends in the catch as a network-error notice.
                val json = response.body?.string()?.let { JSONObject(it) }
                // optString yields an empty string for a missing key, so takeIf maps a missing,
                // empty or whitespace-only code to null. For example, {"code":"  "} leads to the
                // "cannot create room" notice.
                val code = json?.optString("code")?.takeIf { it.isNotBlank() }
                if (code == null) {
                    mainHandler.post { messages.add(ChatMessage("Système", "Impossible de créer la salle (api indispo)", isSys = true)) }
                    return@launch
                }
                // Checked after the request returns, because the request can outlast the activity.
                // Leaving here means roomCode stays unset and no socket is opened.
                if (isDestroyed) return@launch
                roomCode = code

                // Runs before the socket opens, so RemoteServer learns the room even if the
                // WebSocket then fails.
                publishRoomToRemoteServer(code)

                // Now open native WebSocket
                connectWs(code)

            } catch (e: Exception) {
                // Any exception from the request, parsing, publishing or connectWs setup lands
                // here. Room creation itself is never retried.
                Log.e("WatchParty", "create room failed", e)
                mainHandler.post { messages.add(ChatMessage("Système", "Erreur réseau: ${e.message}", isSys = true)) }
            }
        }
    }

    /** Publie la salle active via le RemoteServer courant, s'il existe. */
    private fun publishRoomToRemoteServer(code: String) {
        try {
            // Both lines do nothing when current() returns null. Any exception is swallowed, so
            // room creation still goes on to open the socket.
            RemoteServer.current()?.activePartyRoom = code
            RemoteServer.current()?.addMediaListener(this)
        } catch (_: Exception) {
        }
    }

    private fun connectWs(code: String) {
        // Stored before connecting so scheduleReconnect knows which room to rejoin. onDestroy sets
        // it to null to stop reconnects.
        activeRoomCode = code
        val wsUrl = backend("wss://party-host.example/api/party?room=$code&name=TV")
        // The attempt number is reconnectAttempts + 1. The first connect logs #1, and after two
        // failures the log shows #3.
        Log.i("WatchParty", "Opening WS to $wsUrl (attempt #${reconnectAttempts + 1})")

        val request = Request.Builder().url(wsUrl).build()
        // Listener callbacks run on OkHttp threads, which is why list changes and activity starts
        // below are posted to mainHandler.
        ws = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // A successful open resets the counter, so the five-retry limit counts only
                // consecutive failures.
                reconnectAttempts = 0
                connected = true
                Log.i("WatchParty", "WS open for room $roomCode")
                publishCredentialsToRoom(webSocket)
                // Session messages are now sent through this socket. Each reconnect installs a
                // sender for its new socket.
                WatchPartySession.sender = WatchPartySocketSender(webSocket)
                // Only fills an unset session room code. An existing value is kept across
                // reconnects.
                if (WatchPartySession.roomCode == null) {
                    WatchPartySession.roomCode = code
                }
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    val obj = JSONObject(text)
                    when (obj.optString("type")) {
                        "chat" -> {
                            // This return leaves onMessage, so a chat message without a "msg"
                            // object is dropped.
                            val m = obj.optJSONObject("msg") ?: return
                            mainHandler.post {
                                // A missing name shows as "?" and missing text as an empty line.
                                // These are ordinary messages, not system notices.
                                messages.add(ChatMessage(
                                    m.optString("name", "?"),
                                    m.optString("text", "")
                                ))
                            }
                        }
                        "sync" -> mainHandler.post {
                            // setPackage limits the broadcast to this app's receivers. optLong
                            // gives 0 when positionMs is absent.
                            sendBroadcast(Intent("com.dalnorel.androidtv.WATCH_PARTY_SYNC").setPackage(packageName)
                                .putExtra("action", obj.optString("action")).putExtra("positionMs", obj.optLong("positionMs")))
                        }
                        "users" -> {
                            // The array is read on the socket thread, and only the resulting count
                            // is posted to the main thread.
                            val arr = obj.optJSONArray("members")
                            mainHandler.post { memberCount = arr?.length() ?: 0 }
                            // Called on every member-list update as well as when the socket opens.
                            publishCredentialsToRoom(webSocket)
                        }
                        "relay" -> {
                            // A member sends us a relayed payload
                            val payload = obj.optJSONObject("payload") ?: return
                            // A missing "from" key gives an empty target id for any reply.
                            val from = obj.optString("from") ?: ""
                            Log.i("WatchParty", "relay received from $from: ${payload.optString("kind")}")
                            // Only play_request and catalog_request are acted on. Any other kind
                            // is just logged.
                            when (payload.optString("kind")) {
                                "play_request" -> handlePlayRequest(payload)
                                "catalog_request" -> {
                                    // Demande de catalogue — on renvoie l'adresse du serveur, sans identifiants
                                    sendCatalogOfferTo(webSocket, from)
                                }
                                else -> Log.d("WatchParty", "unknown relay kind: ${payload.optString("kind")}")
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Malformed JSON or any error while routing is logged and the message dropped.
                    // The socket stays open.
                    Log.w("WatchParty", "onMessage failed", e)
                }
            }
            // Also called when the handshake fails, so every failed attempt counts toward the
            // reconnect limit.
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

    // ─── Catalogue offer : TV envoie son serveur (sans identifiants) au membre demandeur ──
    private fun sendCatalogOfferTo(webSocket: WebSocket, targetMemberId: String) {
        try {
            // Same prefs file and server key that WatchPartyScreen reads when building its Xtream
            // client.
            val prefs = getSharedPreferences("dalnorel-native", Context.MODE_PRIVATE)
            // With no stored server, or only whitespace, nothing is sent and the requesting member
            // gets no reply.
            val srv = prefs.getString("xtream_server", "")?.takeIf { it.isNotBlank() } ?: return

            val offer = JSONObject().apply {
                put("kind", "catalog_offer")
                put("server", srv)
            }
            // The relay envelope addresses one member by id. Its payload holds only the kind and
            // the server address.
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
            // Besides url, title and poster, the payload may carry streamType, streamId and
            // streamExt. They default to "movie", no id and "mp4".
            val kind = payload.optString("streamType", "movie")
            val url = payload.optString("url", "")
            val title = payload.optString("title", "")
            val poster = payload.optString("poster", "")
            // The has() check keeps an absent id as null instead of optInt's fallback of 0.
            val streamId = if (payload.has("streamId")) payload.optInt("streamId") else null
            val streamExt = payload.optString("streamExt", "mp4")
            // A blank URL drops the request before any session change, chat notice or player
            // start.
            if (url.isBlank()) return

            // Silent update of the current party content
            WatchPartySession.setCurrentContent(title, poster, streamId, kind, streamExt)

            // Launch the native player on the TV
            mainHandler.post {
                messages.add(ChatMessage("Système", "▶ Lecture demandée par le téléphone : $title", isSys = true))
                val intent = Intent(this, PlayerActivity::class.java).apply {
                    putExtra("url", url)
                    putExtra("title", title)
                    // Unlike pickAndPlayContent, the poster extra is always set, and it may be an
                    // empty string.
                    putExtra("poster", poster)
                    // REORDER_TO_FRONT brings an already running PlayerActivity to the front of
                    // its task instead of stacking a new one.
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
        // Null once onDestroy has run, so late failures or closes schedule nothing.
        val code = activeRoomCode ?: return
        reconnectAttempts++
        if (reconnectAttempts > 5) {
            Log.w("WatchParty", "Giving up reconnect after $reconnectAttempts attempts")
            mainHandler.post {
                messages.add(ChatMessage("Système", "❌ Reconnexion impossible — vérifie ta connexion Wi-Fi", isSys = true))
            }
            return
        }
        // The delay grows by 3 s per failure: 3, 6, 9, 12, then 15 s. The 15 s cap is reached
        // exactly at attempt 5, the last retry.
        val delayMs = (reconnectAttempts * 3000L).coerceAtMost(15_000L)
        Log.i("WatchParty", "Reconnect in ${delayMs}ms (attempt $reconnectAttempts)")
        // Posted to mainHandler so onDestroy's removeCallbacksAndMessages can cancel it. The retry
        // then runs connectWs on the main thread.
        mainHandler.postDelayed({ connectWs(code) }, delayMs)
    }

    override fun onDestroy() {
        activeRoomCode = null  // Empêche toute reconnexion dans onFailure/onClosed
        mainHandler.removeCallbacksAndMessages(null)  // … et annule celle déjà programmée
        // Code 1000 makes onClosed skip the reconnect. If onFailure fires instead, the null
        // activeRoomCode still blocks it.
        try { ws?.close(1000, "bye") } catch (_: Exception) {}
        WatchPartySession.sender = null
        // Clearing the session sender and room stops further sends through this activity's socket.
        WatchPartySession.roomCode = null
        // Reverses publishRoomToRemoteServer: removes the listener and clears the published room.
        RemoteServer.current()?.run { removeMediaListener(this@WatchPartyActivity); activePartyRoom = null }
        super.onDestroy()
    }

    /**
     * isSys marks locally generated notices, which MessageBubble draws as grey bullets without a
     * sender name.
     */
    data class ChatMessage(val name: String, val text: String, val isSys: Boolean = false)
}

/**
 * Passes the activity's snapshot state to the stateless overload. Reading the properties here
 * recomposes the screen when they change. The call button uses openVideoCall's default mode.
 */
@Composable
fun WatchPartyScreen(activity: WatchPartyActivity) = WatchPartyScreen(
    activity.roomCode, activity.connected, activity.memberCount, activity.messages,
    onClose = activity::finish, onOpenVideo = { activity.openVideoCall() }, onPickContent = activity::pickAndPlayContent,
)

/**
 * Stateless layout: everything comes from the parameters, InMemoryCatalog and SharedPreferences.
 * The two callbacks have defaults, so only onClose must be given.
 */
@Composable
fun WatchPartyScreen(
    roomCode: String?,
    connected: Boolean,
    memberCount: Int,
    messages: List<WatchPartyActivity.ChatMessage>,
    onClose: () -> Unit,
    onOpenVideo: () -> Unit = WatchPartyEmptyAction,
    onPickContent: (PartyContent) -> Unit = WatchPartyIgnoreContent
) {
    val context = LocalContext.current

    // Both lists are read at composition time and used as remember keys for the filter, so a new
    // list reruns the search.
    val movies = InMemoryCatalog.safeMovies.value
    val series = InMemoryCatalog.safeSeries.value

    // Client Xtream lu depuis les prefs ; null si un des identifiants manque.
    val client = remember {
        // This block has no remember keys, so the prefs are read once while this composable stays
        // in the composition. Credentials changed in the meantime are not picked up.
        val prefs = context.getSharedPreferences("dalnorel-native", Context.MODE_PRIVATE)
        // A missing key or a null value becomes an empty string, which the check below treats as
        // missing.
        val server = prefs.getString("xtream_server", "") ?: ""
        val user = prefs.getString("xtream_user", "") ?: ""
        val pass = prefs.getString("xtream_pass", "") ?: ""
        // A whitespace-only value counts as missing; without a client, tiles have no poster and
        // picks are dropped.
        if (!server.isBlank() && !user.isBlank() && !pass.isBlank()) XtreamClient(server, user, pass) else null
    }

    // Search query
    var searchQuery by remember { mutableStateOf("") }

    // Query shorter than 2 chars = 30 most recent movies; otherwise name match on movies (40) + series (20)
    val filtered = remember(movies, series, searchQuery) {
        val q = searchQuery.trim().lowercase()
        // A query of zero or one character, after trimming, shows only the 30 newest movies and no
        // series.
        if (q.length < 2) {
            // A missing addedTs counts as 0, so those movies sort last.
            movies.sortedByDescending { it.addedTs ?: 0L }.take(30)
        } else {
            // Matching is case-insensitive because both sides are lowercased. The sequence stops
            // scanning once 40 movies match. Movies are listed before series, for at most 60
            // results.
            val matchedMovies = movies.asSequence().filter { it.name.lowercase().contains(q) }.take(40).toList()
            // Series are converted with WatchPartySeriesToStream so the grid handles a single item type.
            val matchedSeries = series.asSequence().filter { it.name.lowercase().contains(q) }.take(20).map(WatchPartySeriesToStream).toList()
            matchedMovies + matchedSeries
        }
    }

    Column(Modifier.fillMaxSize()) {
        // The member count is shown only while connected.
        PageHeader(
            title = "Watch Party",
            subtitle = if (connected) "● $memberCount connecté(s) — choisis un film à regarder ensemble"
                   else "Connexion au serveur…",
            icon = "🎬", accent = Color(0xFF7E57C2)
        )

        // Weights 0.6 and 0.4 split the width that remains inside the 24 dp side padding.
        Row(
            Modifier.fillMaxSize().padding(start = 24.dp, top = 8.dp, end = 24.dp, bottom = 16.dp)
        ) {
            // ─── Colonne GAUCHE 60% : recherche + picker grille ──────────
            Column(Modifier.weight(0.6f).padding(end = 16.dp).fillMaxHeight()) {
                Text("🎞️  Choisis le contenu à regarder", color = Color.White,
                    fontSize = 15.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.height(10.dp))
                // Barre de recherche
                var searchFocused by remember { mutableStateOf(false) }
                // Only the frame reacts to focus: a 2 dp purple border while the field is focused,
                // otherwise a faint 1 dp border.
                Box(
                    Modifier.fillMaxWidth()
                        .onFocusChanged { searchFocused = it.isFocused }
                        .background(Color(0x22FFFFFF), RoundedCornerShape(10.dp))
                        .border(
                            if (searchFocused) 2.dp else 1.dp,
                            if (searchFocused) Color(0xFF7E57C2) else Color(0x33FFFFFF),
                            RoundedCornerShape(10.dp)
                        )
                        .padding(horizontal = 14.dp, vertical = 10.dp)
                ) {
                    BasicTextField(
                        value = searchQuery,
                        onValueChange = { searchQuery = it },
                        textStyle = TextStyle(
                            color = Color.White, fontSize = 14.sp
                        ),
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        cursorBrush = SolidColor(Color(0xFF7E57C2)),
                        decorationBox = { inner ->
                            if (searchQuery.isEmpty()) {
                                // The placeholder is drawn only while the query is empty, and the
                                // real field is drawn over it.
                                Text("Rechercher un film / une série…", color = Color(0xFF888888), fontSize = 13.sp)
                            }
                            inner()
                        }
                    )
                }
                Spacer(Modifier.height(12.dp))

                // Grille 4 colonnes
                if (movies.isEmpty() && series.isEmpty()) {
                    Text("Catalogue non chargé — ouvre la home d'abord pour le charger en mémoire.",
                        color = Color(0xFFAAAAAA), fontSize = 12.sp)
                } else {
                    // Weight 1 gives the grid the height left under the title and search bar. The
                    // LazyColumn needs that bounded height.
                    Box(Modifier.weight(1f)) {
                        // Rows of four tiles. For example, 30 items give seven full rows and a
                        // last row of two.
                        val chunked = filtered.chunked(4)
                        LazyColumn(
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            modifier = Modifier.fillMaxSize()
                        ) {
                            // Each lazy item is a whole row of up to four tiles, so scrolling
                            // moves by rows.
                            items(chunked) { rowItems ->
                                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    rowItems.forEach { item ->
                                        WatchPartyContentTile(
                                            title = item.name,
                                            poster = client?.proxiedImageUrl(item.streamIcon),
                                            modifier = Modifier.weight(1f),
                                            onClick = WatchPartyStreamPick(client, item, onPickContent)
                                        )
                                    }
                                    // Pad to keep grid aligned
                                    repeat(4 - rowItems.size) {
                                        // Fills a short last row with empty weight-1 boxes so its
                                        // tiles keep the same width as full rows. Without them,
                                        // two tiles would each take half the row.
                                        Box(Modifier.weight(1f))
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // ─── Colonne DROITE 40% : QR + chat + close ───────────
            Column(Modifier.weight(0.4f).fillMaxHeight()) {
                if (roomCode != null) {
                    // The QR bitmap is rebuilt only when roomCode changes. It is generated at 320
                    // px and drawn at 120 dp.
                    val bitmap = remember(roomCode) {
                        // The QR holds the phone join link with the room code and the name
                        // "Phone". It is rebuilt when roomCode changes.
                        generateQrBitmap("https://tvparty.example/watch-party-mobile?room=$roomCode&name=Phone", 320)
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.background(Color.White, RoundedCornerShape(8.dp)).padding(8.dp)) {
                            Image(bitmap.asImageBitmap(), "QR", Modifier.size(120.dp))
                        }
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text("Code salon", color = Color(0xFF888888), fontSize = 10.sp)
                            // roomCode is smart-cast to String here because of the enclosing null
                            // check.
                            Text(roomCode, color = Color(0xFF1A8FFF), fontSize = 26.sp,
                                fontWeight = FontWeight.Black, letterSpacing = 3.sp)
                            Spacer(Modifier.height(2.dp))
                            Text("Scanne le QR ou tape le code sur mobile.",
                                color = Color(0xFF888888), fontSize = 10.sp)
                        }
                    }
                } else {
                    Text("Création de la salle…", color = Color(0xFFAAAAAA), fontSize = 13.sp)
                }
                Spacer(Modifier.height(14.dp))
                Text("💬 Chat & événements", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.height(6.dp))
                Box(
                    Modifier.weight(1f).fillMaxWidth()
                        .background(Color(0x11FFFFFF), RoundedCornerShape(10.dp))
                        .padding(12.dp)
                ) {
                    // Every message is composed at once, without a lazy list. The user scrolls
                    // this column (which opens on the newest) to reach older entries.
                    Column(Modifier.verticalScroll(rememberScrollState(), reverseScrolling = true), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        if (messages.isEmpty()) {
                            Text("Aucun message — attends qu'un participant rejoigne.",
                                color = Color(0xFF888888), fontSize = 12.sp)
                        } else {
                            // Messages are drawn oldest first in insertion order. reverseScrolling
                            // anchors the view at the newest, bottom end.
                            messages.forEach { m -> MessageBubble(m) }
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Bouton "Appel audio" → onOpenVideo, seulement une fois connecté avec un salon
                    if (connected && roomCode != null) {
                        // This focus state lives only while the button is shown. It resets if the
                        // connection drops and the button is removed.
                        var callFocused by remember { mutableStateOf(false) }
                        Box(
                            Modifier.weight(1f)
                                .onFocusChanged { callFocused = it.isFocused }
                                .clickable(onClick = onOpenVideo)
                                .background(if (callFocused) Color(0xFF1A8FFF) else Color(0xFF7E57C2), RoundedCornerShape(8.dp))
                                .border(if (callFocused) 3.dp else 0.dp, Color.White, RoundedCornerShape(8.dp))
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                            contentAlignment = Alignment.Center
                        ) { Text("📞 Appel audio", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                    }
                    // Bouton "Fermer"
                    var closeFocused by remember { mutableStateOf(false) }
                    // Close is always shown. In the activity binding, onClose is finish(), which
                    // leads to onDestroy's socket and session cleanup.
                    Box(
                        Modifier.onFocusChanged { closeFocused = it.isFocused }
                            .clickable(onClick = onClose)
                            .background(if (closeFocused) Color(0xFFB71C1C) else Color(0x33FFFFFF), RoundedCornerShape(8.dp))
                            .border(if (closeFocused) 3.dp else 0.dp, Color.White, RoundedCornerShape(8.dp))
                            .padding(horizontal = 14.dp, vertical = 10.dp)
                    ) { Text("Fermer", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                }
            }
        }
    }
}

@Composable
fun WatchPartyContentTile(
    title: String, poster: String?,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    // Tiles grow to 1.06× while focused and return to 1× otherwise.
    val scale by animateFloatAsState(
        targetValue = if (focused) 1.06f else 1f, label = "wp-tile"
    )
    // scale comes first in the chain, so the whole tile grows while focused, title included.
    Column(
        modifier = modifier
            .scale(scale)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
    ) {
        // 2:3 portrait box sized from the tile width. The clip after the border keeps the poster
        // inside the rounded corners.
        Box(
            Modifier.fillMaxWidth().aspectRatio(2f / 3f)
                .background(Color(0xFF111111), RoundedCornerShape(8.dp))
                .border(if (focused) 3.dp else 0.dp, Color(0xFF7E57C2), RoundedCornerShape(8.dp))
                .clip(RoundedCornerShape(8.dp))
        ) {
            // A null poster draws a flat dark box instead of loading an image.
            if (poster != null) {
                AsyncImage(
                    model = poster, contentDescription = title,
                    contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize()
                )
            } else {
                Box(Modifier.fillMaxSize().background(Color(0xFF222222)))
            }
        }
        Spacer(Modifier.height(4.dp))
        // Titles longer than two lines are cut with an ellipsis, so every tile keeps a bounded
        // height.
        Text(title, color = Color.White, fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold, maxLines = 2,
            overflow = TextOverflow.Ellipsis)
    }
}

@Composable
fun MessageBubble(m: WatchPartyActivity.ChatMessage) {
    // System messages have no sender line. They show as a grey bullet.
    if (m.isSys) {
        Text("• ${m.text}", color = Color(0xFF888888), fontSize = 11.sp)
    } else {
        Column {
            // The sender name is drawn above the text in small bold blue, which sets member
            // messages apart from notices.
            Text(m.name, color = Color(0xFF1A8FFF), fontSize = 10.sp, fontWeight = FontWeight.Black)
            Text(m.text, color = Color.White, fontSize = 13.sp)
        }
    }
}
