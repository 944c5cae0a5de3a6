package com.dalnorel.androidtv

import android.content.Context.MODE_PRIVATE
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Builds the stream URL for the next episode of a series given current indices.
 * Returns null if any step fails (no series info, end of season, etc.).
 * Caller is responsible for calling initPlayer / starting playback.
 *
 * Returns Triple(url, nextTitle, Pair(newSeasonIdx, newEpIdx)).
 * The network call is blocking and runs on the caller's dispatcher.
 */
suspend fun nextEpisodeSpec(
    activity: PlayerActivity,
    seriesId: Int,
    seasonIdx: Int,
    epIdx: Int
): Triple<String, String, Pair<Int, Int>>? {
    val prefs = activity.getSharedPreferences("dalnorel-native", MODE_PRIVATE)
    val server = prefs.getString("xtream_server", "") ?: ""
    val user = prefs.getString("xtream_user", "") ?: ""
    val pass = prefs.getString("xtream_pass", "") ?: ""
    if (server.isBlank() || user.isBlank() || pass.isBlank()) return null
    val cli = XtreamClient(server, user, pass)
    val url = cli.seriesInfoUrl(seriesId)
    val body = OkHttpClient()
        .newCall(Request.Builder().url(url).build())
        .execute().use { if (it.isSuccessful) it.body?.string() else null } ?: return null
    val info = JSONObject(body)
    val episodes = info.optJSONObject("episodes") ?: return null
    // Season keys are sorted as numbers so indices follow season order, not JSON key order, and
    // non-numeric keys are dropped; keys "10", "2" and "1" give [1, 2, 10].
    val seasonKeys = episodes.keys().asSequence().mapNotNull { it.toIntOrNull() }.sorted().toList()
    if (seasonKeys.isEmpty()) return null
    // An out-of-range season index is clamped to the nearest existing season.
    val currentSeasonSafe = seasonIdx.coerceIn(0, seasonKeys.size - 1)
    val currentSeasonKey = seasonKeys[currentSeasonSafe]
    val currentSeasonEps = episodes.getJSONArray(currentSeasonKey.toString())
    val nextEpIdx = epIdx + 1
    val (nextEp, newSeas, newEpi) = if (nextEpIdx < currentSeasonEps.length()) {
        Triple(currentSeasonEps.getJSONObject(nextEpIdx), currentSeasonSafe, nextEpIdx)
    } else {
        // Past the last episode of the last season there is nothing to advance to.
        if (currentSeasonSafe + 1 >= seasonKeys.size) return null
        val nextSeasonKey = seasonKeys[currentSeasonSafe + 1]
        val nextSeasonEps = episodes.getJSONArray(nextSeasonKey.toString())
        // Only the immediately following season is tried; an empty one ends auto-advance.
        if (nextSeasonEps.length() == 0) return null
        Triple(nextSeasonEps.getJSONObject(0), currentSeasonSafe + 1, 0)
    }
    val epIdStr = nextEp.optString("id")
    // episodeUrl takes an Int, so a missing or non-numeric id yields null.
    val epId = epIdStr.toIntOrNull() ?: return null
    val title = nextEp.optString("title", "Épisode")
    val ext = nextEp.optString("container_extension", "mp4")
    return Triple(cli.episodeUrl(epId, ext), title, Pair(newSeas, newEpi))
}
