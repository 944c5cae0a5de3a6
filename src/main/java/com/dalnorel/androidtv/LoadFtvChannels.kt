/*
 * Fetches the channel list from the backend, parses each entry into an FtvChannel and publishes
 * the whole list into shared state in one assignment.
 */
package com.dalnorel.androidtv

import androidx.compose.runtime.MutableState
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun loadFtvChannels(
    http: OkHttpClient,
    channels: MutableState<List<FtvChannel>>
) {
    // Any failure, whether network, JSON or a non-object element, leaves the state at its previous
    // value, because the state is assigned only after every element parses.
    try {
        val body = http.newCall(
            Request.Builder().url(backend("https://media-portal.example/api/francetv/channels")).build()
        ).execute().body?.string() ?: "{}"
        // A missing or non-array "channels" field gives an empty list, which is still published.
        val arr = JSONObject(body).optJSONArray("channels") ?: JSONArray()
        channels.value = (0 until arr.length()).map { i ->
            arr.getJSONObject(i).let {
                // Fields absent from the JSON become empty strings through optString.
                FtvChannel(
                    it.optString("slug"),
                    it.optString("label"),
                    it.optString("icon"),
                    it.optString("hero"),
                    it.optString("logo")
                )
            }
        }
    } catch (_: Exception) {}
}
