// Stands for the replay portals: France.tv (channels, a channel's videos, their DASH manifests) and the GP recorder (programmes by day, status, playlists).
package com.dalnorel.stubs

import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

internal object Portals {
    private val data get() = StandIn.data
    private val gp get() = data.map("gp")
    private val ftv get() = data.map("francetv")
    private fun ftvList(key: String) = ftv.getValue(key).jsonArray.map { it.jsonObject }

    fun handle(r: RecordedRequest, url: HttpUrl): MockResponse {
        val base = "http://${url.host}:${url.port}"
        val q = { k: String -> url.queryParameter(k) }
        val video = ftvList("videos").firstOrNull { it.s("id") == q("id") }
        return when (url.encodedPath) {
            "/api/francetv/channels" -> json(buildJsonObject {
                put("channels", JsonArray(ftvList("channels").map { c -> c.with("hero" to "$base/img/still/${c.s("slug")}.png", "logo" to "$base/img/logo/${c.s("slug")}.png") }))
            })
            "/api/francetv/channel" -> if (ftvList("channels").none { it.s("slug") == q("slug") }) text(404, "chaîne inconnue") else json(buildJsonObject {
                put("videos", JsonArray(ftvList("videos").filter { it.s("channel") == q("slug") }.map { v ->
                    v.with("thumbnail" to "$base/img/still/${v.s("id")}.png", "duration" to v.i("min") * 60, "source" to "francetv")
                }))
            })
            "/api/francetv/prewarm" -> if (video == null) text(404, "vidéo inconnue") else text(204, "")
            "/api/francetv/manifest" -> if (video == null) text(404, "vidéo inconnue") else text(200, mpd(video.s("id")!!), "application/dash+xml")
            "/api/francetv/media" -> if (video == null) text(404, "vidéo inconnue") else bytes(StandIn.clipDash, "video/mp4", r.getHeader("Range"))
            "/api/replay/gp/programs" -> LocalDate.parse(q("day")).atStartOfDay(ZoneId.of("America/Guadeloupe")).toEpochSecond().let { day ->
                json(buildJsonObject { put("programs", JsonArray(programmes(day, day + 86_400))) })
            }
            "/api/replay/gp/status" -> data.nowOn(gp.s("epg")).let { now ->
                json(buildJsonObject { put("recording", now != null); put("channel", gp.s("channel")); put("days", gp.i("days")); put("now", now?.title) })
            }
            // The recording of one programme, only when it is recorded.
            "/api/replay/gp/playlist" -> {
                val (from, to) = (q("from")?.toLongOrNull() ?: 0) to (q("to")?.toLongOrNull() ?: 0)
                if (data.programmes(gp.s("epg"), from, to).any { it.start == from && it.end == to && recorded(it) }) hls("clip.ts") else text(404, "pas d'enregistrement")
            }
            "/api/replay/gp/clip.ts" -> bytes(StandIn.clipTs, "video/mp2t", r.getHeader("Range"))
            else -> text(404, "introuvable")
        }
    }

    private fun now() = System.currentTimeMillis() / 1000

    /** Kept once ended, for the data's number of days. */
    private fun recorded(p: Catalogue.Programme) = p.end <= now() && p.start >= now() - gp.i("days") * 86_400L

    /** The GP channel's programmes in [from, to); the one on air is recorded so far. */
    private fun programmes(from: Long, to: Long) = data.programmes(gp.s("epg"), from, to).map { p ->
        val pct = when { recorded(p) -> 100; p.end > now() -> ((now() - p.start) * 100 / (p.end - p.start)).coerceIn(0, 100); else -> 0 }
        buildJsonObject { put("title", p.title); put("start", p.start); put("end", p.end); put("recorded", recorded(p)); put("coveragePct", pct) }
    }

    private fun JsonObject.with(vararg extra: Pair<String, Any>) =
        JsonObject(this + extra.associate { (k, v) -> k to if (v is Number) JsonPrimitive(v) else JsonPrimitive(v.toString()) })

    /** One video representation on the fragmented clip, its codec read from the clip's avcC box. */
    private fun mpd(id: String): String {
        val b = StandIn.clipDash
        val i = String(b, Charsets.ISO_8859_1).indexOf("avcC") + 5
        return """<?xml version="1.0" encoding="UTF-8"?>
            |<MPD xmlns="urn:mpeg:dash:schema:mpd:2011" type="static" profiles="urn:mpeg:dash:profile:isoff-on-demand:2011" minBufferTime="PT1S" mediaPresentationDuration="PT${StandIn.CLIP_SECONDS}S">
            |<Period><AdaptationSet mimeType="video/mp4" contentType="video"><Representation id="$id" bandwidth="100000" codecs="avc1.%02X%02X%02X">
            |<BaseURL>media?id=$id</BaseURL></Representation></AdaptationSet></Period></MPD>""".trimMargin().format(b[i], b[i + 1], b[i + 2])
    }
}
