/*
 * Keeps one outgoing WebSocket from the TV to a cloud relay room and turns the phone's JSON
 * messages into main-thread callbacks. openSession first asks the backend over HTTP for a room
 * code, stores it, then opens the socket. closeSession clears activeCode before closing, so the
 * close and failure callbacks do not schedule a reconnect. handleMessage updates peer state and
 * the heartbeat time, then fans text, key and media commands out to three listener sets. The
 * companion's start creates the single shared instance and stop drops it.
 */
package com.dalnorel.androidtv

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import java.util.Collections
import java.util.LinkedHashSet
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Cliente del canal WebSocket cloud-relay.
 *
 * Flujo:
 *  1. La TV abre un WebSocket saliente a
 *     `wss://remote-hub.example/api/remote-control?code=X&role=tv`
 *  2. Cuando un teléfono entra al room mandando un "hello",
 *     comenzamos a recibir comandos.
 *  3. El celular manda texto + teclas; la TV los reenvía a sus listeners.
 */
class RemoteServer private constructor(
    private val appContext: Context,
) {
    /**
     * Receives the Android KeyEvent codes produced by mapKey, always on the main thread.
     */
    interface Listener {
        fun onKeyCmd(keyCode: Int)
    }

    interface TextListener {
        fun onText(text: String)
    }

    /**
     * Listener para los comandos `open_video` / `open_mic`.
     */
    interface MediaListener {
        fun onOpenMedia(mode: String)  // "camera" | "mic"
    }

    /**
     * Synchronized linked sets keep registration order and ignore a listener added twice, so add
     * and remove may be called from any thread.
     */
    private val listeners = Collections.synchronizedSet(LinkedHashSet<Listener>())
    private val textListeners = Collections.synchronizedSet(LinkedHashSet<TextListener>())
    private val mediaListeners = Collections.synchronizedSet(LinkedHashSet<MediaListener>())
    /**
     * All listener callbacks and delayed reconnects are posted through this main-looper handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A zero read timeout keeps an idle socket from being dropped, and a ping every 20 seconds
     * keeps it alive. The same client also runs the blocking create request.
     */
    private val httpClient = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.SECONDS) // WS long-lived
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    /**
     * Replaced by each connectWs call and cleared by closeSession; while it is null, sendToPhones
     * does nothing.
     */
    @Volatile private var ws: WebSocket? = null

    /**
     * "Party room" — el código alterno que la TV le anuncia al teléfono.
     * Al asignar un código no nulo se notifica al celular.
     */
    @Volatile var activePartyRoom: String? = null
        set(value) {
            // The value is stored before sending, so onOpen after a reconnect can announce the
            // same room again. Setting null tells the phone nothing.
            field = value
            // Notificamos al celular por la línea de comandos actual.
            if (value != null) {
                val msg = org.json.JSONObject().apply {
                    put("type", "party_room")
                    put("code", value)
                }.toString()
                sendToPhones(msg)
            }
        }

    /** Código de la última sesión abierta. null = closed. */
    @Volatile var currentCode: String? = null
        /**
         * Only openSession and closeSession change it.
         */
        private set

    /** Si el celular sigue conectado al room cloud. */
    @Volatile private var peerOnline: Boolean = false

    /** Conteo de comandos recibidos. */
    @Volatile var totalCmdsReceived: Long = 0

    /**
     * Counts consecutive reconnect tries: scheduleReconnect raises it, onOpen resets it, and it
     * drives the backoff delay.
     */
    @Volatile private var reconnectAttempts: Int = 0
    /**
     * The room the socket should stay in. It is cleared first in closeSession, so pending timers
     * and socket callbacks see null and stop.
     */
    @Volatile private var activeCode: String? = null

    /** Crea/arranca la sesión. Devuelve el código de la sesión, o null si falló. */
    fun openSession(): String? {
        // An open session is reused: the same code comes back with no new request.
        if (currentCode != null) return currentCode
        // 1. Pedimos el código al servidor.
        val code = try {
            // Posts an empty JSON body and runs synchronously with execute, so the caller blocks
            // until the backend answers or fails.
            val req = Request.Builder()
                .url(backend("https://remote-hub.example/api/remote-control/create"))
                .post("".toRequestBody("application/json".toMediaTypeOrNull()))
                .build()
            httpClient.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) null
                else {
                    val body = resp.body?.string() ?: return@use null
                    // A missing or blank code becomes null. Like a failed status or an exception,
                    // this makes openSession return null with no state changed.
                    JSONObject(body).optString("code", "").ifBlank { null }
                }
            }
        } catch (e: Exception) {
            Log.w("RemoteServer", "create session failed", e)
            null
        } ?: return null

        // currentCode is what callers read, while activeCode is what the reconnect logic checks.
        currentCode = code
        activeCode = code

        // 2. Conectamos el WS saliente.
        connectWs(code)
        return code
    }

    fun closeSession() {
        activeCode = null
        // Close code 1000 is a normal close, and onClosed does not reconnect after it.
        try { ws?.close(1000, "user closed") } catch (_: Exception) {}
        ws = null
        peerOnline = false
        currentCode = null
    }

    private fun connectWs(code: String) {
        val wsUrl = backend("wss://remote-hub.example/api/remote-control?code=$code&role=tv")
        Log.i("RemoteServer", "Opening cloud WS to room=$code (attempt #${reconnectAttempts + 1})")
        val req = Request.Builder().url(wsUrl).build()
        ws = httpClient.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.i("RemoteServer", "WS open — room=$code")
                // A successful open ends the backoff, so the next failure waits 2 seconds again.
                reconnectAttempts = 0
                // Re-anuncia el party room al celular solo si hay uno activo.
                activePartyRoom?.let { pr ->
                    try {
                        webSocket.send(org.json.JSONObject().apply {
                            put("type", "party_room")
                            put("code", pr)
                        }.toString())
                    } catch (_: Exception) {}
                }
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Text that is not a JSON object is dropped silently.
                val msg = try { JSONObject(text) } catch (_: Exception) { return }
                handleMessage(msg)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.i("RemoteServer", "WS closed code=$code reason=$reason")
                peerOnline = false
                // Only an abnormal close while a session is wanted reconnects; the 1000 close sent
                // by closeSession does not.
                if (code != 1000 && activeCode != null) scheduleReconnect()
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.w("RemoteServer", "WS failure (code=${response?.code})", t)
                peerOnline = false
                // A failure reconnects whatever its cause, as long as activeCode is set.
                if (activeCode != null) scheduleReconnect()
            }
        })
    }

    private fun scheduleReconnect() {
        // The code is captured now so the timer can tell later whether the session changed.
        val c = activeCode ?: return
        reconnectAttempts++
        if (reconnectAttempts > 8) {
            Log.w("RemoteServer", "giving up reconnect after $reconnectAttempts attempts")
            return
        }
        // Linear backoff capped at 12 s: attempt 1 waits 2000 ms, attempt 3 waits 6000 ms, and
        // attempts 6 to 8 wait 12000 ms each. Attempt 9 gives up, after 66 s of waiting in total.
        val delay = (reconnectAttempts * 2000L).coerceAtMost(12000L)
        Log.i("RemoteServer", "reconnect in ${delay}ms")
        mainHandler.postDelayed({
            // Checked again when the timer fires, because closeSession or a new session may have
            // changed activeCode during the delay.
            if (activeCode == c) connectWs(c)
        }, delay)
    }

    private fun handleMessage(msg: JSONObject) {
        // Unknown or missing types are ignored.
        when (msg.optString("type", "")) {
            "peer_connected", "hello" -> {
                peerOnline = true
                // A hello counts as a heartbeat, while peer_disconnected leaves the timestamp as
                // it was.
                lastPhoneHeartbeatMs = System.currentTimeMillis()
                Log.i("RemoteServer", "phone connected to room $currentCode")
            }
            "peer_disconnected" -> {
                peerOnline = false
                Log.i("RemoteServer", "phone disconnected")
            }
            "text" -> {
                val txt = msg.optString("text", "")
                // Blank text returns before counting, so it changes neither the heartbeat nor
                // totalCmdsReceived.
                if (txt.isBlank()) return
                lastPhoneHeartbeatMs = System.currentTimeMillis()
                totalCmdsReceived++
                mainHandler.post {
                    // A snapshot lets a listener remove itself during the callback, and a listener
                    // that throws does not stop the rest.
                    for (l in textListeners.toList()) {
                        try { l.onText(txt) } catch (_: Exception) {}
                    }
                }
            }
            "key" -> {
                val keyName = msg.optString("key", "")
                if (keyName.isBlank()) return
                lastPhoneHeartbeatMs = System.currentTimeMillis()
                totalCmdsReceived++
                if (keyName == "open_video" || keyName == "open_mic") {
                    // Media commands go only to media listeners and never reach mapKey, but they
                    // are still counted.
                    val mode = if (keyName == "open_mic") "mic" else "camera"
                    mainHandler.post {
                        for (l in mediaListeners.toList()) {
                            try { l.onOpenMedia(mode) } catch (_: Exception) {}
                        }
                    }
                    return
                }
                // A name that maps to 0 is counted but reaches no listener; for example "volume"
                // is counted and then dropped.
                val keyCode = mapKey(keyName)
                if (keyCode != 0) {
                    mainHandler.post {
                        // Copia defensiva: el set puede modificarse
                        // mientras iteramos.
                        for (l in listeners.toList()) {
                            try { l.onKeyCmd(keyCode) } catch (_: Exception) {}
                        }
                    }
                }
            }
        }
    }

    fun addListener(l: Listener) { listeners.add(l) }
    fun removeListener(l: Listener) { listeners.remove(l) }
    fun addTextListener(l: TextListener) { textListeners.add(l) }
    fun removeTextListener(l: TextListener) { textListeners.remove(l) }
    fun addMediaListener(l: MediaListener) { mediaListeners.add(l) }
    fun removeMediaListener(l: MediaListener) { mediaListeners.remove(l) }

    /** Alias de peerOnline. */
    val isPhoneConnected: Boolean get() = peerOnline

    /** Timestamp del último mensaje del celular. */
    @Volatile var lastPhoneHeartbeatMs: Long = 0

    /** Envía un texto al celular vinculado por el WebSocket. */
    private fun sendToPhones(json: String) {
        // Errors and a missing socket are swallowed, so callers cannot tell whether the phone got
        // the message.
        try { ws?.send(json) } catch (_: Exception) {}
    }

    /**
     * Matching ignores case, so "UP" also gives KEYCODE_DPAD_UP, and "ok", "center" and "enter"
     * all give the center key.
     */
    private fun mapKey(name: String): Int = when (name.lowercase()) {
        "up"          -> KeyEvent.KEYCODE_DPAD_UP
        "down"        -> KeyEvent.KEYCODE_DPAD_DOWN
        "left"        -> KeyEvent.KEYCODE_DPAD_LEFT
        "right"       -> KeyEvent.KEYCODE_DPAD_RIGHT
        "ok", "center", "enter" -> KeyEvent.KEYCODE_DPAD_CENTER
        "back"        -> KeyEvent.KEYCODE_BACK
        "home"        -> KeyEvent.KEYCODE_HOME
        "play_pause"  -> KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
        "rewind"      -> KeyEvent.KEYCODE_MEDIA_REWIND
        "fastforward" -> KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
        "menu"        -> KeyEvent.KEYCODE_MENU
        "info"        -> KeyEvent.KEYCODE_INFO
        "channel_up"  -> KeyEvent.KEYCODE_CHANNEL_UP
        "channel_down"-> KeyEvent.KEYCODE_CHANNEL_DOWN
        "mute"        -> KeyEvent.KEYCODE_VOLUME_MUTE
        "volume_up"   -> KeyEvent.KEYCODE_VOLUME_UP
        "volume_down" -> KeyEvent.KEYCODE_VOLUME_DOWN
        else          -> 0
    }

    companion object {
        /**
         * Built from the application context, so the instance does not hold an Activity.
         */
        @Volatile private var instance: RemoteServer? = null

        /** Inicia (o devuelve si ya está) el server singleton. */
        fun start(ctx: Context): RemoteServer {
            // Later calls return the existing instance and ignore their Context.
            instance?.let { return it }
            val s = RemoteServer(ctx.applicationContext)
            instance = s
            Log.i("RemoteServer", "cloud-relay singleton initialized")
            return s
        }

        fun stop() {
            // Closes any open session before forgetting the instance; the next start builds a
            // fresh instance and HTTP client.
            try { instance?.closeSession() } catch (_: Exception) {}
            instance = null
        }

        /**
         * Returns null before start or after stop and never creates an instance.
         */
        fun current(): RemoteServer? = instance
    }
}
