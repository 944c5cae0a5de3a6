package com.dalnorel.androidtv

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * YouTube interviews of an actor, found by the backend. Blocking; any failure gives an empty list.
 */
object ActorInterviewsApi {
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    fun fetch(name: String): List<InterviewVideo> {
        return try {
            val url = backend("https://media-proxy.example/api/youtube/interviews?name=") + URLEncoder.encode(name, "UTF-8")
            val body = client.newCall(Request.Builder().url(url).build())
                .execute().use { if (it.isSuccessful) it.body?.string() else null } ?: return emptyList()
            val arr = JSONObject(body).optJSONArray("videos") ?: return emptyList()
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.getJSONObject(i)
                InterviewVideo(
                    videoId = o.optString("videoId").takeIf { it.isNotBlank() } ?: return@mapNotNull null,
                    title = o.optString("title"),
                    channel = o.optString("channel"),
                    thumbnail = o.optString("thumbnail"),
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
    }
}
