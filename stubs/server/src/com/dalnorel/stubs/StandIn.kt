// Stands for every server the app talks to: one MockWebServer on 127.0.0.1, routing by path to the panel, TMDB and the backend.
package com.dalnorel.stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlinx.serialization.json.JsonElement
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

object StandIn {
    private val dir = File("stubs/server")
    val data by lazy { Catalogue(File(dir, "data.json")) }
    internal val clipMp4 by lazy { File(dir, "media/clip.mp4").readBytes() }
    /** The films' clip: 60 s, long enough to keep a resume point (past 5 s, before the last 30 s). */
    internal val movieMp4 by lazy { File(dir, "media/movie.mp4").readBytes() }
    internal val clipTs by lazy { File(dir, "media/clip.ts").readBytes() }
    /** The video of clip.mp4 as fragmented MP4, for DASH. */
    internal val clipDash by lazy { File(dir, "media/clip-dash.mp4").readBytes() }
    /** Length of the clips in seconds. */
    internal const val CLIP_SECONDS = 2

    /** The known user of the data and its password. */
    val USER: String get() = data.users.first().s("username")!!
    val PASS: String get() = data.users.first().s("password")!!
    /** A PIN under which the data keeps a shared playlist. */
    val PIN: String get() = data.map("shares").keys.first()

    private var server: MockWebServer? = null

    /** Starts the stand-in once (port 0 = any free port) and returns its "127.0.0.1:PORT". */
    @Synchronized
    fun start(port: Int = 0): String {
        val s = server ?: MockWebServer().also { n ->
            n.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse =
                    try { route(request) } catch (e: Exception) { text(500, e.toString()) }
            }
            n.start(InetAddress.getByName("127.0.0.1"), port)
            server = n
        }
        return "127.0.0.1:${s.port}"
    }

    /** What the user types as server URL at login. */
    val panelUrl: String get() = "http://" + start()

    private fun route(r: RecordedRequest): MockResponse {
        val url = r.requestUrl ?: return text(400, "bad request")
        val path = url.encodedPath
        return when {
            path == "/player_api.php" -> Panel.api(url)
            url.pathSegments[0] in setOf("movie", "series", "live", "timeshift") -> Panel.stream(url, r.getHeader("Range"))
            path.startsWith("/api/party") -> Party.handle(url)
            url.pathSegments[0] in setOf("3", "t", "vi", "sparql") || path == "/api/youtube/interviews" -> Tmdb.handle(url)
            path.startsWith("/api/francetv/") || path.startsWith("/api/replay/gp/") -> Portals.handle(r, url)
            path.startsWith("/api/remote-control") -> Remote.handle(r, url)
            else -> Backend.handle(r, url)
        }
    }
}

internal fun json(body: JsonElement, code: Int = 200): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

internal fun text(code: Int, body: String, type: String = "text/plain; charset=utf-8"): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", type).setBody(body)

internal fun hls(segment: String): MockResponse = text(200,
    "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:${StandIn.CLIP_SECONDS + 1}\n#EXT-X-MEDIA-SEQUENCE:0\n" +
        "#EXTINF:${StandIn.CLIP_SECONDS}.0,\n$segment\n#EXT-X-ENDLIST\n", "application/vnd.apple.mpegurl")

/** The bytes whole (200) or the part a "Range: bytes=a-b" header asks for (206). */
internal fun bytes(b: ByteArray, type: String, range: String?): MockResponse {
    val res = MockResponse().setHeader("Content-Type", type).setHeader("Accept-Ranges", "bytes")
    val m = range?.let { Regex("bytes=(\\d*)-(\\d*)").find(it) } ?: return res.setBody(Buffer().write(b))
    val (a, z) = m.destructured
    val start = if (a.isEmpty()) (b.size - (z.toIntOrNull() ?: 0)).coerceAtLeast(0) else a.toInt()
    val end = if (a.isEmpty() || z.isEmpty()) b.size - 1 else minOf(z.toInt(), b.size - 1)
    if (start > end) return res.setResponseCode(416).setHeader("Content-Range", "bytes */${b.size}")
    return res.setResponseCode(206).setHeader("Content-Range", "bytes $start-$end/${b.size}")
        .setBody(Buffer().write(b, start, end - start + 1))
}

/** A solid-colour RGB PNG. */
internal fun png(w: Int, h: Int, rgb: Int): ByteArray {
    val row = ByteArray(1 + 3 * w) { if (it == 0) 0 else (rgb shr (8 * (2 - (it - 1) % 3))).toByte() }
    val pixels = ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { d -> repeat(h) { d.write(row) } } }
    val out = ByteArrayOutputStream().apply { write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)) }
    fun chunk(type: String, d: ByteArray) {
        val td = type.toByteArray() + d
        out.write(ByteBuffer.allocate(4).putInt(d.size).array()); out.write(td)
        out.write(ByteBuffer.allocate(4).putInt(CRC32().apply { update(td) }.value.toInt()).array())
    }
    chunk("IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(byteArrayOf(8, 2, 0, 0, 0)).array())
    chunk("IDAT", pixels.toByteArray())
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}
