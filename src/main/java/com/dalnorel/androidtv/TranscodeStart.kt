/*
 * Asks the backend to start transcoding a stream URL and returns the master playlist URL it
 * reports, or null if any step fails.
 */
package com.dalnorel.androidtv

suspend fun transcodeStartUrl(sourceUrl: String): String? {
    return try {
        // Encoding stops the source's own query characters from splitting the outer query string.
        val encoded = java.net.URLEncoder.encode(sourceUrl, "UTF-8")
        val url     = backend("https://player.example/api/transcode/start?url=$encoded")
        val client  = okhttp3.OkHttpClient()
        val resp    = client.newCall(
            okhttp3.Request.Builder().url(url).build()
        ).execute()
        // A non-2xx status closes the response and gives null.
        if (!resp.isSuccessful) return null.also { resp.close() }
        val json = org.json.JSONObject(resp.body?.string() ?: return null)
        // optString returns an empty string when masterUrl is absent, and the isBlank check treats
        // that as failure.
        val path = json.optString("masterUrl")
        if (path.isBlank()) null else backend("https://player.example$path")
    } catch (e: Exception) {
        // Network and JSON parse errors are logged and turned into null.
        android.util.Log.e("PlayerActivity", "transcode start failed", e)
        null
    }
}
