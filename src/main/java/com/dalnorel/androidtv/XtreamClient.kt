/*
 * Builds Xtream Codes stream URLs and fetches catalog lists of categories, VOD, series and live
 * channels, mapping the raw JSON objects into app models. Each list call first posts the
 * credentials and action to a proxy endpoint; if that yields no parsable array, it asks
 * player_api.php directly. Both paths share one OkHttp client and end in lists of JsonObject,
 * which the typed getters filter with small nullable field readers.
 */
package com.dalnorel.androidtv

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Thin HTTP client for the Xtream Codes API. List requests go through a
 * proxy first and fall back to the server's player_api.php.
 */
class XtreamClient(
    val server: String,
    val user: String,
    val pass: String,
) {
    /**
     * The call timeout of 120 seconds caps the whole request, including redirects and connection
     * retries, so a slow body can still hit the 90-second read limit first.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .callTimeout(120, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
    private val json = Json { ignoreUnknownKeys = true }

    /** Direct Xtream player_api.php URL for the given action. */
    internal fun playerApi(action: String, extra: String = ""): String {
        val base = server.trimEnd('/')
        // Only the credentials are URL-encoded. The action and extra are appended as given, so
        // extra must already start with "&" and be encoded.
        return "$base/player_api.php?username=${URLEncoder.encode(user, "UTF-8")}&password=${URLEncoder.encode(pass, "UTF-8")}&action=$action$extra"
    }

    fun movieUrl(streamId: Int, container: String): String {
        val base = server.trimEnd('/')
        // The credentials go in raw as path segments, and container is given without a dot, e.g.
        // stream 12 with "mkv" ends in "/12.mkv".
        return "$base/movie/$user/$pass/$streamId.$container"
    }

    fun episodeUrl(streamId: Int, container: String): String {
        val base = server.trimEnd('/')
        return "$base/series/$user/$pass/$streamId.$container"
    }

    fun seriesInfoUrl(seriesId: Int): String =
        playerApi("get_series_info", "&series_id=$seriesId")

    fun simpleEpgUrl(streamId: Int): String =
        playerApi("get_simple_data_table", "&stream_id=$streamId")

    fun timeshiftUrl(streamId: Int, durationMin: Int, startEpochSec: Long): String {
        val base = server.trimEnd('/')
        // The start is formatted in UTC with minute precision, so seconds in startEpochSec are
        // dropped.
        val cal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"))
        cal.timeInMillis = startEpochSec * 1000
        // Calendar months are zero-based, hence the +1; a start of 14:05 UTC ends the segment with
        // ":14-05".
        val start = "%04d-%02d-%02d:%02d-%02d".format(
            cal.get(java.util.Calendar.YEAR),
            cal.get(java.util.Calendar.MONTH) + 1,
            cal.get(java.util.Calendar.DAY_OF_MONTH),
            cal.get(java.util.Calendar.HOUR_OF_DAY),
            cal.get(java.util.Calendar.MINUTE),
        )
        return "$base/timeshift/$user/$pass/$durationMin/$start/$streamId"
    }

    fun liveUrl(streamId: Int): String {
        val base = server.trimEnd('/')
        return "$base/live/$user/$pass/$streamId"
    }

    fun liveUrlHls(streamId: Int): String {
        val base = server.trimEnd('/')
        return "$base/live/$user/$pass/$streamId.m3u8"
    }

    private fun fetchActionViaProxy(action: String): List<JsonObject> {
        val body = buildJsonObject {
            put("server", server)
            put("username", user)
            put("password", pass)
            put("action", action)
        }
        // The empty User-Agent value is still a header, so OkHttp sends it instead of its default
        // agent.
        val req = Request.Builder()
            .url(backend(PROXY_URL))
            .post(body.toString().toRequestBody("application/json".toMediaTypeOrNull()))
            .header("User-Agent", "")
            .build()
        // A non-2xx reply, missing body, invalid JSON, non-array JSON or any exception on the
        // proxy path triggers the fallback. A valid but empty array is returned as is. The
        // fallback's network errors are not caught here and reach the caller.
        return (try {
            client.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) resp.body?.string()?.let { parseJsonObjects(it) } else null
            }
        } catch (_: Exception) { null }) ?: fetchJsonArrayDirect(playerApi(action))
    }

    /** Returns null when the text is not valid JSON or not an array. */
    private fun parseJsonObjects(s: String): List<JsonObject>? {
        return try {
            // Array elements that are not objects are dropped, so an array of only scalars gives
            // an empty list rather than null.
            val element = json.parseToJsonElement(s)
            (element as? JsonArray)?.mapNotNull { it as? JsonObject }
        } catch (_: Exception) { null }
    }

    private fun fetchJsonArrayDirect(url: String): List<JsonObject> {
        val req = Request.Builder().url(url)
            .header("User-Agent", "")
            .build()
        // The returns inside use leave the method and still close the response. A non-array body
        // makes jsonArray throw, which is caught as an empty list.
        return client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return emptyList()
            val body = resp.body?.string() ?: return emptyList()
            try {
                json.parseToJsonElement(body).jsonArray.mapNotNull { it as? JsonObject }
            } catch (_: Exception) { emptyList() }
        }
    }

    private fun fetchJsonArray(url: String): List<JsonObject> = fetchJsonArrayDirect(url)

    /**
     * These readers return null for a missing key or JSON null. Numbers are parsed from the
     * primitive's text, so quoted values like "12" still read, while "12.0" gives a null Int.
     */
    private fun JsonObject.string(k: String): String? = this[k]?.jsonPrimitive?.contentOrNull
    private fun JsonObject.int(k: String): Int? = this[k]?.jsonPrimitive?.intOrNull
    private fun JsonObject.double(k: String): Double? = this[k]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull()
    private fun JsonObject.long(k: String): Long? = this[k]?.jsonPrimitive?.contentOrNull?.toLongOrNull()

    /**
     * Entries missing either category_id or category_name are skipped.
     */
    private fun fetchCategories(action: String): List<Category> =
        fetchActionViaProxy(action).mapNotNull { obj ->
            Category(
                id = obj.string("category_id") ?: return@mapNotNull null,
                name = obj.string("category_name") ?: return@mapNotNull null,
            )
        }

    /**
     * Only stream_id is required. A missing name or container becomes an empty string, and other
     * fields stay null.
     */
    fun getVodStreams(): List<VodStream> =
        fetchActionViaProxy("get_vod_streams").mapNotNull { obj ->
            VodStream(
                streamId = obj.int("stream_id") ?: return@mapNotNull null,
                name = obj.string("name").orEmpty(),
                streamIcon = obj.string("stream_icon"),
                containerExtension = obj.string("container_extension").orEmpty(),
                rating = obj.double("rating"),
                addedTs = obj.long("added"),
                categoryId = obj.string("category_id"),
            )
        }

    /**
     * addedTs here is read from last_modified, not added.
     */
    fun getSeries(): List<SeriesItem> =
        fetchActionViaProxy("get_series").mapNotNull { obj ->
            SeriesItem(
                seriesId = obj.int("series_id") ?: return@mapNotNull null,
                name = obj.string("name").orEmpty(),
                cover = obj.string("cover"),
                rating = obj.double("rating"),
                addedTs = obj.long("last_modified"),
                categoryId = obj.string("category_id"),
            )
        }

    fun getVodCategories(): List<Category> = fetchCategories("get_vod_categories")
    fun getSeriesCategories(): List<Category> = fetchCategories("get_series_categories")

    /**
     * tvArchive is true only when tv_archive reads exactly 1. A missing flag or duration gives
     * false and 0 days.
     */
    fun getLiveStreams(): List<LiveStream> =
        fetchActionViaProxy("get_live_streams").mapNotNull { obj ->
            LiveStream(
                streamId = obj.int("stream_id") ?: return@mapNotNull null,
                name = obj.string("name").orEmpty(),
                streamIcon = obj.string("stream_icon"),
                epgChannelId = obj.string("epg_channel_id"),
                categoryId = obj.string("category_id"),
                tvArchive = (obj.int("tv_archive") ?: 0) == 1,
                archiveDays = obj.int("tv_archive_duration") ?: 0,
            )
        }
    fun getLiveCategories(): List<Category> = fetchCategories("get_live_categories")

    /** Wraps an image URL in the proxy's image endpoint; null for blank input. */
    fun proxiedImageUrl(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        // The raw URL is encoded whole, so its own query string stays inside the url parameter.
        return backend("https://player.example/api/xtream/image?url=" + URLEncoder.encode(raw, "UTF-8"))
    }

    private companion object {
        /**
         * Requests pass this through backend before use rather than calling it directly.
         */
        const val PROXY_URL = "https://player.example/api/xtream/proxy"
    }
}
