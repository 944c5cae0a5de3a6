/*
 * Fetches one channel's videos from the backend, publishes them into shared state and then
 * prewarms the first few. The slug is URL-encoded into the query string. Parsing finishes before
 * the state is written, so a partly parsed list is never published.
 */
package com.dalnorel.androidtv

import androidx.compose.runtime.MutableState
import java.net.URLEncoder
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun loadFtvVideos(
    http: OkHttpClient,
    channel: FtvChannel,
    videos: MutableState<List<FtvVid>>
) {
    try {
        val body = http.newCall(
            Request.Builder()
                .url(
                    backend("https://media-portal.example/api/francetv/channel?slug=") +
                        URLEncoder.encode(channel.slug, "UTF-8")
                )
                .build()
        ).execute().body?.string() ?: "{}"
        // A missing "videos" array yields an empty list, which still replaces the current state.
        val arr = JSONObject(body).optJSONArray("videos") ?: JSONArray()
        val ready = (0 until arr.length()).map { i ->
            arr.getJSONObject(i).let {
                // A missing category becomes "Autres", a missing duration becomes 0, and the other
                // missing fields become empty strings.
                FtvVid(
                    it.optString("id"),
                    it.optString("title"),
                    it.optString("program"),
                    it.optString("categorie", "Autres"),
                    it.optString("thumbnail"),
                    it.optInt("duration"),
                    it.optString("source")
                )
            }
        }
        // State is written before prewarming, so the list appears without waiting on those calls.
        // For example, with 10 videos of which 2 have source "arte", the first 6 of the remaining
        // 8 are prewarmed, in list order.
        videos.value = ready
        // Prewarm the first few non-Arte videos
        ready.filter { it.source != "arte" }.take(6).forEach { v ->
            ftvPrewarm(http, v.id)
        }
    } catch (_: Exception) {
        // Any failure clears the list; ftvPrewarm swallows its own failures.
        videos.value = emptyList()
    }
}
