/*
 * Fetches the replay status JSON into statusJson; on any exception, including a body that is not
 * JSON, the previous value is kept.
 */
package com.dalnorel.androidtv

import androidx.compose.runtime.MutableState
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

internal suspend fun loadGpReplayStatus(statusJson: MutableState<JSONObject?>) {
    try {
        val body = OkHttpClient().newCall(Request.Builder()
            .url(backend("https://tvapi.example/api/replay/gp/status")).build())
            .execute().body?.string() ?: "{}"
        statusJson.value = JSONObject(body)
    } catch (_: Exception) {}
}
