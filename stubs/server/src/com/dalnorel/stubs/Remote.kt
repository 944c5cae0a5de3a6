// Stands for the phone-remote relay (remote-hub): a new code per session, and a WebSocket room per code where the TV and the phone hear each other.
package com.dalnorel.stubs

import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

internal object Remote {
    /** Code -> the open socket of each role ("tv", "phone"). */
    private val rooms = ConcurrentHashMap<String, ConcurrentHashMap<String, WebSocket>>()

    fun handle(r: RecordedRequest, url: HttpUrl): MockResponse {
        if (url.encodedPath == "/api/remote-control/create") {
            if (r.method != "POST") return text(405, "POST attendu")
            val code = generateSequence { (1..4).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("") }
                .first { rooms.putIfAbsent(it, ConcurrentHashMap()) == null }
            return json(buildJsonObject { put("code", code) })
        }
        val room = rooms[url.queryParameter("code")] ?: return text(404, "session inconnue")
        val role = url.queryParameter("role")?.takeIf { it == "tv" || it == "phone" } ?: return text(400, "role tv ou phone")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            fun other() = room[if (role == "tv") "phone" else "tv"]
            fun left(ws: WebSocket) { if (room.remove(role, ws)) other()?.send("""{"type":"peer_disconnected"}""") }
            override fun onOpen(webSocket: WebSocket, response: Response) {
                room.put(role, webSocket)?.cancel()
                other()?.let { it.send("""{"type":"peer_connected"}"""); webSocket.send("""{"type":"peer_connected"}""") }
            }
            override fun onMessage(webSocket: WebSocket, text: String) { other()?.send(text) }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null); left(webSocket) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = left(webSocket)
        })
    }
}
