package com.dalnorel.androidtv

import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

private val seriesInfoHttp = OkHttpClient()

/**
 * Seasons of a series from the panel's get_series_info. Seasons are in numeric key order, as
 * nextEpisodeSpec reads them, so season and episode indices point at the same episodes.
 * Blocking; any failure gives an empty list.
 */
internal fun fetchSeriesInfo(xtream: XtreamClient, seriesId: Int): List<Season> {
    return try {
        val body = seriesInfoHttp.newCall(Request.Builder().url(xtream.seriesInfoUrl(seriesId)).build())
            .execute().use { it.body?.string() } ?: return emptyList()
        val episodes = JSONObject(body).optJSONObject("episodes") ?: return emptyList()
        episodes.keys().asSequence().mapNotNull { it.toIntOrNull() }.sorted().map { n ->
            val arr = episodes.getJSONArray(n.toString())
            Season(n, (0 until arr.length()).map { i ->
                val ep = arr.getJSONObject(i)
                val info = ep.optJSONObject("info") ?: JSONObject()
                Episode(
                    id = ep.optString("id"),
                    title = ep.optString("title", "Épisode"),
                    container = ep.optString("container_extension", "mp4"),
                    image = info.optString("movie_image").takeIf { it.isNotBlank() },
                    plot = info.optString("plot"),
                    durationSecs = info.optInt("duration_secs"),
                    airDate = info.optString("releasedate").ifBlank { info.optString("air_date") },
                )
            })
        }.toList()
    } catch (_: Exception) {
        emptyList()
    }
}
