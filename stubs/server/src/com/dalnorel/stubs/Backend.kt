// Stands for the app's own backend at its fixed https://*.example hosts: panel proxy and image relay, transcode, preview, livesnap, EPG, playlist share, YouTube stream, static images.
package com.dalnorel.stubs

import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

internal object Backend {
    private val http = OkHttpClient()
    private val data get() = StandIn.data
    /** Transcode id -> source URL. */
    private val transcodes = ConcurrentHashMap<String, String>()
    /** Placeholder images per kind: width, height, colour. */
    private val kinds = mapOf(
        "poster" to Triple(200, 300, 0x8E3B46), "cover" to Triple(200, 300, 0x3B5B8E), "channel" to Triple(160, 90, 0x2E7D32),
        "still" to Triple(320, 180, 0x6D4C41), "logo" to Triple(300, 200, 0x1A8FFF), "genres" to Triple(320, 180, 0xF9A825),
        "avatars" to Triple(128, 128, 0x7B1FA2), "livesnap" to Triple(320, 180, 0x455A64),
    )
    private const val TILE_W = 160
    private const val TILE_H = 90

    fun handle(r: RecordedRequest, url: HttpUrl): MockResponse {
        val seg = url.pathSegments
        val q = { k: String -> url.queryParameter(k) }
        val need = { k: String -> q(k)?.takeIf { it.isNotBlank() } }
        return when (url.encodedPath) {
            "/api/xtream/proxy" -> proxy(r.body.readUtf8())
            "/api/xtream/image" -> relay(need("url") ?: return text(400, "url manquant"))
            "/api/transcode/start" -> transcode(need("url") ?: return text(400, "url manquant"))
            "/api/epg/now" -> epgNow(q("username"), q("password"), q("name"))
            "/api/playlist-share/lookup" -> share(need("pin") ?: return text(400, "pin manquant"))
            "/api/youtube/stream" -> if (need("v") == null) text(400, "v manquant") else bytes(StandIn.clipMp4, "video/mp4", r.getHeader("Range"))
            "/watch-party-tiles.html" -> text(200, "<!doctype html><html><body><p>Salle ${(q("room") ?: "").filter { it.isLetterOrDigit() }}</p></body></html>", "text/html; charset=utf-8")
            "/app-logo.png", "/logo.png" -> image("logo")
            "/" -> webPage(url)
            else -> when {
                // Every transcode id this object has started plays the same StandIn.clipTs bytes,
                // whatever source it was started from, whereas a transcoder's output follows its
                // source.
                seg.size == 4 && seg[1] == "transcode" && transcodes.containsKey(seg[2]) -> when (seg[3]) {
                    "master.m3u8" -> hls("clip.ts")
                    "clip.ts" -> bytes(StandIn.clipTs, "video/mp2t", r.getHeader("Range"))
                    else -> text(404, "introuvable")
                }
                seg.size == 3 && seg[1] == "preview" -> preview(seg[2], need("url"), q("interval")?.toIntOrNull() ?: 10)
                seg.size == 4 && seg[1] == "preview" && seg[3] == "sprite.png" ->
                    png(TILE_W * (q("cols")?.toIntOrNull() ?: 1), TILE_H * (q("rows")?.toIntOrNull() ?: 1), 0x00838F).let { bytes(it, "image/png", null) }
                seg.size == 3 && seg[1] == "livesnap" -> if (need("url")?.let(::reachable) == true) image("livesnap") else text(502, "flux injoignable")
                seg.size == 3 && seg[0] == "img" -> image(seg[1])
                seg.size == 2 && (seg[0] == "genres" || seg[0] == "avatars") -> image(seg[0])
                seg.size == 2 && seg[0] == "sounds" -> bytes(StandIn.clipMp4, "audio/mp4", r.getHeader("Range"))
                else -> text(404, "introuvable")
            }
        }
    }

    private fun image(kind: String): MockResponse =
        kinds[kind]?.let { (w, h, rgb) -> bytes(png(w, h, rgb), "image/png", null) } ?: text(404, "introuvable")

    /** Whether the source answers its first byte (the real server reads the stream). */
    private fun reachable(src: String): Boolean = try {
        http.newCall(Request.Builder().url(src).header("Range", "bytes=0-0").build()).execute().use { it.isSuccessful }
    } catch (_: Exception) { false }

    /** Asks the panel named in the body for the action and returns its answer as it is. */
    private fun proxy(body: String): MockResponse {
        val b = Json.parseToJsonElement(body).jsonObject
        val target = b.s("server")?.trimEnd('/')?.let { "$it/player_api.php".toHttpUrlOrNull() } ?: return text(400, "server manquant")
        val u = target.newBuilder().addQueryParameter("username", b.s("username")).addQueryParameter("password", b.s("password"))
            .apply { b.s("action")?.let { addQueryParameter("action", it) } }.build()
        return try {
            http.newCall(Request.Builder().url(u).build()).execute().use { resp ->
                text(resp.code, resp.body!!.string(), resp.header("Content-Type") ?: "application/json")
            }
        } catch (e: Exception) { text(502, e.toString()) }
    }

    private fun relay(src: String): MockResponse = try {
        http.newCall(Request.Builder().url(src).build()).execute().use { resp ->
            if (!resp.isSuccessful) text(502, "image HTTP ${resp.code}")
            else MockResponse().setHeader("Content-Type", resp.header("Content-Type") ?: "image/png").setBody(Buffer().write(resp.body!!.bytes()))
        }
    } catch (e: Exception) { text(502, e.toString()) }

    private fun transcode(src: String): MockResponse {
        if (!reachable(src)) return text(502, "source injoignable")
        val id = Integer.toHexString(src.hashCode())
        transcodes[id] = src
        return json(buildJsonObject { put("masterUrl", "/api/transcode/$id/master.m3u8") })
    }

    /** Sprite-sheet metadata: one tile per interval of the clip, up to five tiles a row. */
    private fun preview(id: String, src: String?, interval: Int): MockResponse {
        if (src == null || interval <= 0 || !reachable(src)) return text(502, "source injoignable")
        // The tile count comes from StandIn.CLIP_SECONDS rather than the source's length, and the
        // sprite is one flat-coloured PNG rather than frames of the source.
        val total = ((StandIn.CLIP_SECONDS + interval - 1) / interval).coerceAtLeast(1)
        val cols = minOf(total, 5)
        val rows = (total + cols - 1) / cols
        return json(buildJsonObject {
            put("width", TILE_W); put("height", TILE_H); put("cols", cols); put("rows", rows)
            put("interval", interval); put("total", total); put("sprite", "/api/preview/$id/sprite.png?cols=$cols&rows=$rows")
        })
    }

    private fun epgNow(user: String?, pass: String?, name: String?): MockResponse {
        val c = data.channels.firstOrNull { it.s("name").equals(name, ignoreCase = true) }
        val p = if (data.user(user, pass) != null) data.nowOn(c?.s("epg")) else null
        return json(buildJsonObject { if (p != null) putJsonObject("now") { put("t", p.title); put("s", p.start); put("e", p.end) } })
    }

    private fun share(pin: String): MockResponse {
        val sh = data.map("shares")[pin]?.jsonObject ?: return json(buildJsonObject { put("error", "PIN inconnu") }, 404)
        return json(buildJsonObject {
            put("name", sh.s("name")); put("server", StandIn.panelUrl); put("user", sh.s("user")); put("pass", sh.s("pass"))
        })
    }

    /** The app's web page: buttons calling window.DalnorelBridge with the first user and movie of the data. */
    private fun webPage(url: HttpUrl): MockResponse {
        val panel = "http://${url.host}:${url.port}"
        val (user, pass) = data.users.first().let { it.s("username")!! to it.s("password")!! }
        val m = data.movies.first()
        val movieUrl = "$panel/movie/$user/$pass/${m.i("id")}.${m.s("ext") ?: "mp4"}"
        fun js(s: String) = "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'"
        val b = "window.DalnorelBridge"
        return text(200, """<!doctype html><html><body>
            |<button onclick="$b.saveCredentials(${js(panel)},${js(user)},${js(pass)})">Enregistrer le panel</button>
            |<button onclick="$b.openPlayer(${js(movieUrl)},${js(m.s("name")!!)},null)">${m.s("name")}</button>
            |<button onclick="$b.openNativeHome()">Accueil natif</button>
            |<p>Pont v<script>document.write($b.getVersion())</script></p></body></html>""".trimMargin(), "text/html; charset=utf-8")
    }
}
