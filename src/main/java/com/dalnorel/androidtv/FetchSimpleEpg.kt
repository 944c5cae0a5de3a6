package com.dalnorel.androidtv

import android.util.Base64
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

private val simpleEpgHttp = OkHttpClient()

/**
 * Full EPG of one channel from the panel's get_simple_data_table, sorted by start.
 * Titles and descriptions are base64 (raw text kept if decoding fails); times are epoch seconds.
 * Blocking; any failure gives an empty list.
 */
internal fun fetchSimpleEpg(xtream: XtreamClient, streamId: Int): List<ReplayDailyProgram> {
    return try {
        val body = simpleEpgHttp.newCall(Request.Builder().url(xtream.simpleEpgUrl(streamId)).build())
            .execute().use { it.body?.string() } ?: return emptyList()
        val arr = JSONObject(body).optJSONArray("epg_listings") ?: return emptyList()
        (0 until arr.length()).mapNotNull { i ->
            val p = arr.getJSONObject(i)
            ReplayDailyProgram(
                title = decodeB64(p.optString("title")),
                description = decodeB64(p.optString("description")),
                startSec = p.optString("start_timestamp").toLongOrNull() ?: return@mapNotNull null,
                endSec = p.optString("stop_timestamp").toLongOrNull() ?: return@mapNotNull null,
            )
        }.sortedBy { it.startSec }
    } catch (_: Exception) {
        emptyList()
    }
}

private fun decodeB64(s: String): String =
    try { String(Base64.decode(s, Base64.DEFAULT), Charsets.UTF_8).trim() } catch (_: Exception) { s }
