package com.dalnorel.androidtv

import android.content.Context
import android.util.Log
import java.io.File
import kotlinx.serialization.encodeToString

/**
 * Disk cache for the VOD + Series catalog. Also persists the genre lists
 * (vodCategories + seriesCategories) so the per-genre grid can paint from
 * disk on a cold launch instead of waiting for the categories fetch.
 *
 * The file lives in the app cacheDir; snapshots older than 24 h are treated
 * as stale.
 */
object CatalogCache {
    private const val TTL_MS = 24L * 60 * 60 * 1000  // 24h
    private const val FILE = "catalog-cache-v2.json"
    private const val LIVE_FILE = "live-cache-v2.json"
    // The live catalog expires after 30 min.
    private const val LIVE_TTL_MS = 30L * 60 * 1000
    @kotlinx.serialization.Serializable private data class Blob(
        val movies: List<VodStream>,
        val series: List<SeriesItem>,
        @kotlinx.serialization.SerialName("vodCategories") val vodCategories: List<Category> = emptyList(),
        @kotlinx.serialization.SerialName("seriesCategories") val seriesCategories: List<Category> = emptyList(),
        val ts: Long,
    )

    /**
     * Unknown keys are skipped, and the category defaults in Blob let files without genre lists
     * decode as empty.
     */
    private val json = kotlinx.serialization.json.Json { ignoreUnknownKeys = true; explicitNulls = false }

    private fun file(ctx: Context): File = File(ctx.cacheDir, FILE)

    /** Pair(movies, series) if a non-stale snapshot exists, else null. */
    fun read(ctx: Context): Pair<List<VodStream>, List<SeriesItem>>? =
        readAll(ctx)?.let { it.movies to it.series }

    /**
     * Full read including the genre lists. Callers that only need
     * movies + series can use [read].
     */
    fun readAll(ctx: Context): CatalogData? {
        val f = file(ctx)
        if (!f.exists()) return null
        return try {
            val text = f.readText()
            val blob = json.decodeFromString<Blob>(text)
            // 24 h is 86,400,000 ms. A stale file is ignored but not deleted. A ts in the future
            // gives a negative age and is accepted.
            if (System.currentTimeMillis() - blob.ts > TTL_MS) return null
            if (blob.movies.isEmpty() && blob.series.isEmpty()) return null
            // SAFETY: never accept an asymmetric cache (one list empty while the other has
            // more than 10 items). Treat it as a miss and drop the file.
            if (blob.movies.isEmpty() && blob.series.size > 10) {
                Log.w("CatalogCache", "cache has series but no movies — discarding (likely a failed VOD fetch)")
                try { f.delete() } catch (_: Exception) {}
                return null
            }
            if (blob.series.isEmpty() && blob.movies.size > 10) {
                Log.w("CatalogCache", "cache has movies but no series — discarding")
                try { f.delete() } catch (_: Exception) {}
                return null
            }
            CatalogData(blob.movies, blob.series, blob.vodCategories, blob.seriesCategories)
        } catch (e: Exception) {
            // A file that cannot be read or decoded is deleted, so later reads miss cleanly
            // instead of failing again.
            Log.w("CatalogCache", "read failed", e); try { f.delete() } catch (_: Exception) {}; null
        }
    }

    /** Preserves any previously persisted category lists. */
    fun write(ctx: Context, movies: List<VodStream>, series: List<SeriesItem>) {
        // Passing empty category lists makes writeAll keep whatever categories are already on
        // disk.
        writeAll(ctx, movies, series, emptyList(), emptyList())
    }

    /**
     * Write the full blob including genre lists.
     *
     * SAFETY — before overwriting, read the existing on-disk snapshot. Any list
     * that is empty here keeps the previous non-empty value instead of
     * clobbering it.
     */
    fun writeAll(
        ctx: Context,
        movies: List<VodStream>,
        series: List<SeriesItem>,
        vodCategories: List<Category>,
        seriesCategories: List<Category>,
    ) {
        // When both lists are empty, the existing file is left untouched.
        if (movies.isEmpty() && series.isEmpty()) return
        // readAll returns null for a stale, missing or corrupt snapshot, so nothing from such a
        // file is carried over. It may also delete an asymmetric file before this write.
        val current = readAll(ctx)
        // An empty argument keeps the on-disk non-empty list. This means a list can never be
        // emptied through this path; use clear instead.
        val effMovies = if (movies.isEmpty() && current != null && current.movies.isNotEmpty()) current.movies else movies
        val effSeries = if (series.isEmpty() && current != null && current.series.isNotEmpty()) current.series else series
        val effVodCats = if (vodCategories.isEmpty() && current != null && current.vodCategories.isNotEmpty()) current.vodCategories else vodCategories
        val effSerCats = if (seriesCategories.isEmpty() && current != null && current.seriesCategories.isNotEmpty()) current.seriesCategories else seriesCategories
        try {
            // A partial write decodes as an error on the next read, and that file is then deleted.
            file(ctx).writeText(json.encodeToString(Blob(effMovies, effSeries, effVodCats, effSerCats, System.currentTimeMillis())))
        } catch (e: Exception) { Log.w("CatalogCache", "write failed", e) }
    }

    data class CatalogData(
        val movies: List<VodStream>,
        val series: List<SeriesItem>,
        val vodCategories: List<Category>,
        val seriesCategories: List<Category>,
    )

    fun clear(ctx: Context) { try { file(ctx).delete() } catch (_: Exception) {} }

    // ─── LIVE TV cache ────────────────────────────────────────────────────────
    // Live TV catalog (channels + categories), cached with a short TTL.

    @kotlinx.serialization.Serializable private data class LiveBlob(
        val channels: List<LiveStream>,
        val categories: List<Category> = emptyList(),
        val ts: Long,
    )

    private fun liveFile(ctx: Context): File = File(ctx.cacheDir, LIVE_FILE)

    /** Read the cached live catalog. Returns null on miss/expired/error. */
    fun readLive(ctx: Context): LiveData? {
        val f = liveFile(ctx)
        if (!f.exists()) return null
        return try {
            val text = f.readText()
            val blob = json.decodeFromString<LiveBlob>(text)
            // 30 min is 1,800,000 ms, and a stale file is kept on disk.
            if (System.currentTimeMillis() - blob.ts > LIVE_TTL_MS) return null
            if (blob.channels.isEmpty()) return null
            LiveData(blob.channels, blob.categories)
        } catch (e: Exception) {
            Log.w("CatalogCache", "live read failed", e); try { f.delete() } catch (_: Exception) {}; null
        }
    }

    /** Persist the live catalog. No-op when there are no channels. */
    fun writeLive(ctx: Context, channels: List<LiveStream>, categories: List<Category>) {
        if (channels.isEmpty()) return
        try {
            // Unlike writeAll, this replaces both lists outright, including with empty categories.
            val blob = LiveBlob(channels, categories, System.currentTimeMillis())
            liveFile(ctx).writeText(json.encodeToString(blob))
        } catch (e: Exception) { Log.w("CatalogCache", "live write failed", e) }
    }

    data class LiveData(
        val channels: List<LiveStream>,
        val categories: List<Category>,
    )

    /** Deletes the cached live catalog. */
    fun clearLive(ctx: Context) { try { liveFile(ctx).delete() } catch (_: Exception) {} }
}
