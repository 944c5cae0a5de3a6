// Stands for the watch-party server: POST /api/party/create-room makes a room; the WebSocket /api/party?room=&name= joins it, sends every member the list (users) and relays chat, sync and relay frames between them.
package com.dalnorel.stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse

internal object Party {
    private class Member(val id: String, val name: String, val ws: WebSocket)
    private val rooms = ConcurrentHashMap<String, MutableList<Member>>()
    private val ids = AtomicInteger()

    fun handle(url: HttpUrl): MockResponse = when (url.encodedPath) {
        "/api/party/create-room" -> {
            val code = generateSequence { (1..5).map { "ABCDEFGHJKMNPQRSTUVWXYZ23456789".random() }.joinToString("") }
                .first { rooms.putIfAbsent(it, CopyOnWriteArrayList()) == null }
            json(buildJsonObject { put("code", code) })
        }
        "/api/party" -> rooms[url.queryParameter("room")]?.let { MockResponse().withWebSocketUpgrade(Link(it, url.queryParameter("name") ?: "?")) }
            ?: text(404, "salle inconnue")
        else -> text(404, "introuvable")
    }

    private fun send(to: List<Member>, frame: JsonObject) = to.forEach { it.ws.send(frame.toString()) }

    private fun users(room: List<Member>) = send(room, buildJsonObject {
        put("type", "users"); putJsonArray("members") { room.forEach { m -> addJsonObject { put("id", m.id); put("name", m.name) } } }
    })

    private class Link(val room: MutableList<Member>, val name: String) : WebSocketListener() {
        lateinit var me: Member

        override fun onOpen(webSocket: WebSocket, response: Response) {
            me = Member("m${ids.incrementAndGet()}", name, webSocket)
            room += me
            users(room)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val f = Json.parseToJsonElement(text).jsonObject
            val others = room.filter { it !== me }
            when (f.s("type")) {
                "chat" -> send(room, buildJsonObject { put("type", "chat"); putJsonObject("msg") { put("name", name); put("text", f.s("text")) } })
                "sync" -> send(others, JsonObject(f + ("from" to JsonPrimitive(me.id))))
                "relay" -> send(others.filter { f.s("to") == null || it.id == f.s("to") },
                    buildJsonObject { put("type", "relay"); put("from", me.id); f["payload"]?.let { put("payload", it) } })
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); leave() }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = leave()
        private fun leave() { if (room.remove(me)) users(room) }
    }
}
