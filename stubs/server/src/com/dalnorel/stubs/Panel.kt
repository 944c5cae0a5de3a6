// Stands for the Xtream-style IPTV panel the user types at login: player_api.php and the movie/series/live/timeshift streams.
package com.dalnorel.stubs

import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse

internal object Panel {
    private val data get() = StandIn.data
    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())

    fun api(url: HttpUrl): MockResponse {
        val q = { k: String -> url.queryParameter(k) }
        val user = data.user(q("username"), q("password"))
            ?: return json(buildJsonObject { putJsonObject("user_info") { put("auth", 0) } })
        val base = StandIn.panelUrl
        val cat = q("category_id")
        fun items(key: String) = data.list(key).filter { cat == null || it.s("cat") == cat }
        fun cats(key: String) = JsonArray(data.list(key).map { c ->
            buildJsonObject { put("category_id", c.s("id")); put("category_name", c.s("name")); put("parent_id", 0) }
        })
        val now = System.currentTimeMillis() / 1000
        val body: JsonElement = when (q("action")) {
            null -> buildJsonObject {
                putJsonObject("user_info") {
                    put("username", user.s("username")); put("password", user.s("password")); put("auth", 1)
                    put("status", "Active"); put("exp_date", user.s("exp_date")); put("max_connections", user.s("max_connections"))
                    putJsonArray("allowed_output_formats") { add("m3u8"); add("ts") }
                }
            }
            "get_vod_categories" -> cats("vod_categories")
            "get_series_categories" -> cats("series_categories")
            "get_live_categories" -> cats("live_categories")
            "get_vod_streams" -> JsonArray(items("movies").map { m ->
                buildJsonObject {
                    put("stream_id", m.i("id")); put("name", m.s("name")); put("stream_type", "movie")
                    put("stream_icon", base + m.s("icon")); put("rating", m.s("rating")); put("added", m.s("added"))
                    put("category_id", m.s("cat")); put("container_extension", m.s("ext"))
                }
            })
            "get_series" -> JsonArray(items("series").map { se ->
                buildJsonObject {
                    put("series_id", se.i("id")); put("name", se.s("name")); put("cover", base + se.s("cover")); put("plot", se.s("plot"))
                    put("rating", se.s("rating")); put("last_modified", se.s("modified")); put("category_id", se.s("cat"))
                }
            })
            "get_live_streams" -> JsonArray(items("channels").map { c ->
                buildJsonObject {
                    put("stream_id", c.i("id")); put("name", c.s("name")); put("stream_type", "live"); put("stream_icon", base + c.s("icon"))
                    put("epg_channel_id", c.s("epg")); put("category_id", c.s("cat"))
                    put("tv_archive", if (c.i("archive") > 0) 1 else 0); put("tv_archive_duration", c.i("archive"))
                }
            })
            "get_series_info" -> seriesInfo(q("series_id")?.toIntOrNull(), base)
            "get_short_epg" -> listings(q("stream_id"), now, now + 86400).let { it.take(q("limit")?.toIntOrNull() ?: it.size) }
                .let { buildJsonObject { put("epg_listings", JsonArray(it)) } }
            "get_simple_data_table" -> buildJsonObject {
                val archive = data.channel(q("stream_id")?.toIntOrNull())?.i("archive") ?: 0
                put("epg_listings", JsonArray(listings(q("stream_id"), now - maxOf(archive, 1) * 86400L, now + 86400)))
            }
            else -> JsonArray(emptyList())
        }
        return json(body)
    }

    private fun listings(streamId: String?, from: Long, to: Long): List<JsonObject> {
        val c = data.channel(streamId?.toIntOrNull()) ?: return emptyList()
        return data.programmes(c.s("epg"), from, to).map { p ->
            buildJsonObject {
                put("epg_id", c.s("epg")); put("title", b64(p.title)); put("description", b64(p.desc))
                put("start_timestamp", p.start.toString()); put("stop_timestamp", p.end.toString())
            }
        }
    }

    private fun seriesInfo(id: Int?, base: String): JsonObject {
        val se = data.series.firstOrNull { it.i("id") == id }
            ?: return buildJsonObject { put("seasons", JsonArray(emptyList())); putJsonObject("info") {}; putJsonObject("episodes") {} }
        val seasons = se.getValue("seasons").jsonObject
        return buildJsonObject {
            put("seasons", JsonArray(seasons.map { (n, eps) ->
                buildJsonObject { put("season_number", n.toInt()); put("name", "Saison $n"); put("episode_count", eps.jsonArray.size) }
            }))
            putJsonObject("info") {
                put("name", se.s("name")); put("cover", base + se.s("cover")); put("plot", se.s("plot"))
                put("rating", se.s("rating")); put("category_id", se.s("cat"))
            }
            putJsonObject("episodes") {
                for ((n, eps) in seasons) put(n, JsonArray(eps.jsonArray.mapIndexed { k, e ->
                    val ep = e.jsonObject
                    buildJsonObject {
                        put("id", ep.s("id")); put("episode_num", k + 1); put("season", n.toInt()); put("title", ep.s("title"))
                        put("container_extension", se.s("ext"))
                        putJsonObject("info") {
                            put("movie_image", base + "/img/still/${ep.s("id")}.png"); put("duration_secs", ep.i("min") * 60)
                            put("plot", "${se.s("name")}, saison $n, épisode ${k + 1} : ${ep.s("title")}.")
                        }
                    }
                }))
            }
        }
    }

    /** /movie|series|live/U/P/ID[.ext] and /timeshift/U/P/DURATION/START/ID[.ext]: the clip (a film's is longer), or an HLS playlist naming it. */
    fun stream(url: HttpUrl, range: String?): MockResponse {
        val seg = url.pathSegments
        if (seg.size < 4 || data.user(seg[1], seg[2]) == null) return text(403, "Accès refusé")
        // Only the id and extension are read. A timeshift's duration and start segments are
        // ignored, whereas an Xtream panel plays the archive from that start for that duration.
        val id = seg.last().substringBefore('.').toIntOrNull()
        val ext = seg.last().substringAfter('.', "")
        val known = when (seg[0]) {
            "movie" -> data.movie(id)
            "series" -> data.episode(id)
            "timeshift" -> data.channel(id)?.takeIf { it.i("archive") > 0 }
            else -> data.channel(id)
        }
        return when {
            known == null -> text(404, "Flux inconnu")
            ext == "m3u8" -> hls("$id.ts")
            // Every known film gets the same StandIn.movieMp4 bytes as video/mp4, whatever its id
            // or container_extension (102 is listed as mkv). A real panel sends each title's own
            // file.
            seg[0] == "movie" -> bytes(StandIn.movieMp4, "video/mp4", range)
            seg[0] == "series" -> bytes(StandIn.clipMp4, "video/mp4", range)
            else -> bytes(StandIn.clipTs, "video/mp2t", range)
        }
    }
}
