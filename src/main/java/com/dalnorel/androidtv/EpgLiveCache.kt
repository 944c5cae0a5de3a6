package com.dalnorel.androidtv

import android.util.Base64
import android.util.Log
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * EpgLiveCache — in-memory cache of currently-airing EPG programs per stream_id,
 * sourced from the provider's Xtream short-EPG endpoint, with a server-side
 * XMLTV lookup as fallback.
 */
object EpgLiveCache {
    private const val TAG = "EpgLiveCache"
    private const val TTL_MS = 5 * 60 * 1000L  // 5 min — stale beyond this, refetch

    data class Entry(
        val title: String,
        val startSec: Long,
        val endSec: Long,
        val cachedAt: Long,
    ) {
        val isOver: Boolean
            get() = endSec > 0 && System.currentTimeMillis() / 1000 > endSec

        fun progress(nowSec: Long): Float {
            if (startSec <= 0 || endSec <= startSec) return 0f
            val total = (endSec - startSec).coerceAtLeast(1)
            val elapsed = (nowSec - startSec).coerceAtLeast(0).coerceAtMost(total)
            return (elapsed.toFloat() / total).coerceIn(0f, 1f)
        }
    }

    // streamId -> Entry
    private val cache = ConcurrentHashMap<Int, Entry>()
    private val pending = java.util.concurrent.ConcurrentHashMap.newKeySet<Int>()
    // streamId -> timestamp of last XMLTV fallback attempt that failed (cooldown)
    private val missCache = ConcurrentHashMap<Int, Long>()
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    fun get(streamId: Int): Entry? {
        val e = cache[streamId] ?: return null
        if (e.isOver) { cache.remove(streamId); return null }
        if (System.currentTimeMillis() - e.cachedAt > TTL_MS) {
            cache.remove(streamId); return null
        }
        return e
    }

    /**
     * Fetch the currently-airing programme from the provider via short-EPG.
     * Blocks the calling thread. Returns the refreshed entry, or null if the
     * provider returned nothing, errored, or a fetch for the same stream is
     * already in flight.
     */
    fun fetch(xtream: XtreamClient, streamId: Int, name: String? = null): Entry? {
        // Reuse a fresh cache hit.
        get(streamId)?.let { return it }
        // Dedup in-flight fetches for the same streamId.
        if (!pending.add(streamId)) return null
        return try { fetchImpl(xtream, streamId, name) } finally { pending.remove(streamId) }
    }

    private fun fetchImpl(xtream: XtreamClient, streamId: Int, name: String?): Entry? {
        try {
            // Read the credentials from the client's private fields.
            val srvField = xtream.javaClass.getDeclaredField("server").apply { isAccessible = true }
            val server = srvField.get(xtream) as String
            val usrField = xtream.javaClass.getDeclaredField("user").apply { isAccessible = true }
            val user = usrField.get(xtream) as String
            val pwField = xtream.javaClass.getDeclaredField("pass").apply { isAccessible = true }
            val pass = pwField.get(xtream) as String

            val url = xtream.playerApi("get_short_epg", "&stream_id=$streamId&limit=1")
            val body = client.newCall(Request.Builder().url(url).build()).execute().body?.use { it.string() }
                ?: return null
            val json = JSONObject(body)
            val arr = json.optJSONArray("epg_listings")
            if (arr == null) {
                // No listings array from the provider — try the XMLTV fallback.
                return xmltvFallback(server, user, pass, streamId, name)
            }
            if (arr.length() == 0) {
                // Provider responded but has no EPG for this channel — also
                // worth trying the XMLTV fallback.
                return xmltvFallback(server, user, pass, streamId, name)
            }
            val p = arr.getJSONObject(0)
            // Short-EPG titles are base64-encoded; keep the raw text if decoding fails.
            val rawTitle = p.optString("title", "")
            val decoded = try { String(Base64.decode(rawTitle, Base64.DEFAULT), Charsets.UTF_8) } catch (_: Exception) { rawTitle }
            val startSec = p.optString("start_timestamp", "").toLongOrNull() ?: 0L
            val endSec = p.optString("stop_timestamp", "").toLongOrNull() ?: 0L
            val entry = Entry(decoded.trim(), startSec, endSec, System.currentTimeMillis())
            cache[streamId] = entry
            return entry
        } catch (e: Exception) {
            Log.w(TAG, "fetch streamId=$streamId failed: ${e.message}")
            return null
        }
    }

    /**
     * Fallback to a server-side XMLTV lookup by channel name. Called when the
     * provider's short-EPG has no listings. Misses are remembered for 10 minutes
     * unless the server reports it is still warming up.
     */
    private fun xmltvFallback(base: String, u: String, pw: String, streamId: Int, name: String?): Entry? {
        if (name.isNullOrBlank()) return null
        val lastMissAt = missCache[streamId] ?: 0L
        if (System.currentTimeMillis() - lastMissAt < 10 * 60 * 1000) return null
        try {
            val url = backend("https://epg.example/api/epg/now") +
                "?server=${URLEncoder.encode(base, "UTF-8")}" +
                "&username=${URLEncoder.encode(u, "UTF-8")}" +
                "&password=${URLEncoder.encode(pw, "UTF-8")}" +
                "&name=${URLEncoder.encode(name, "UTF-8")}"
            val body = client.newCall(Request.Builder().url(url).build())
                .execute().body?.use { it.string() } ?: return null
            val json = JSONObject(body)
            val now = json.optJSONObject("now") ?: run {
                if (!json.optBoolean("warming")) missCache[streamId] = System.currentTimeMillis()
                return null
            }
            val entry = Entry(
                title = now.optString("t").trim(),
                startSec = now.optLong("s"),
                endSec = now.optLong("e"),
                cachedAt = System.currentTimeMillis(),
            )
            if (entry.title.isBlank()) { missCache[streamId] = System.currentTimeMillis(); return null }
            cache[streamId] = entry
            return entry
        } catch (e: Exception) {
            Log.w(TAG, "xmltvFallback streamId=$streamId: ${e.message}")
            return null
        }
    }

    fun clearAll() { cache.clear(); pending.clear() }
}
