package com.dalnorel.androidtv

import java.net.URLEncoder
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Asks the portal to resolve a France TV video ahead of playback, so a later play starts
 * faster. Blocking; the answer is ignored and a failure only skips the warm-up.
 */
internal fun ftvPrewarm(http: OkHttpClient, id: String) {
    try {
        http.newCall(
            Request.Builder()
                .url(backend("https://media-portal.example/api/francetv/prewarm?id=") + URLEncoder.encode(id, "UTF-8"))
                .build()
        ).execute().close()
    } catch (_: Exception) {}
}
