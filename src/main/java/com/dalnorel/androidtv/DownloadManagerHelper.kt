package com.dalnorel.androidtv

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.jvm.Volatile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

/**
 * Background download engine for VOD items.
 *
 * The engine:
 *  - Persists every scheduled download into a SharedPreferences JSON list
 *  - Spawns a coroutine per enqueued download that streams bytes to the
 *    target file via OkHttp
 *  - Exposes live status from the coroutine state + current file size
 */
object DownloadManagerHelper {
    private const val TAG = "DownloadHelper"
    private const val PREFS = "dalnorel-downloads"
    private const val K_LIST = "list"

    // Status codes with the same values as DownloadManager.STATUS_*.
    const val STATUS_PENDING = 1
    const val STATUS_RUNNING = 2
    const val STATUS_SUCCESSFUL = 8
    const val STATUS_FAILED = 16

    /** One entry in the prefs-persisted download list. */
    @Serializable
    data class DownloadEntry(
        val downloadId: Long,
        val title: String,
        val sourceUrl: String,
        val localPath: String,
        val ts: Long,
        val sizeBytes: Long = 0L
    )

    data class Status(
        val downloadId: Long,
        val title: String,
        val localPath: String,
        val statusCode: Int,
        val downloaded: Long,
        val total: Long
    ) {
        val isComplete: Boolean get() = statusCode == STATUS_SUCCESSFUL
        val isFailed: Boolean get() = statusCode == STATUS_FAILED
        /**
         * Integer percentage, for example 512 of 2048 bytes gives 25. A total of 0 or -1 (length
         * unknown) reports 0 rather than dividing by it.
         */
        val percent: Int get() = if (total > 0) ((downloaded * 100) / total).toInt().coerceIn(0, 100) else 0
    }

    /**
     * ignoreUnknownKeys lets stored entries that carry fields not in DownloadEntry still decode
     * instead of the whole list being dropped.
     */
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = false }

    /** Per-id live progress. */
    data class LiveStatus(
        @Volatile var downloaded: Long = 0L,
        @Volatile var total: Long = 0L,
        @Volatile var failed: Boolean = false,
        @Volatile var complete: Boolean = false,
        @Volatile var errorMsg: String? = null
    )
    internal val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .build()

    private val active = ConcurrentHashMap<Long, LiveStatus>()
    private val jobs = ConcurrentHashMap<Long, Job>()
    /**
     * SupervisorJob keeps one failing or cancelled download from cancelling the other downloads in
     * this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun list(ctx: Context): List<DownloadEntry> {
        return try {
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // A missing key means nothing was ever saved. A parse failure below also yields an
            // empty list.
            val raw = prefs.getString(K_LIST, null) ?: return emptyList()
            json.decodeFromString(ListSerializer(DownloadEntry.serializer()), raw)
        } catch (th: Exception) {
            Log.w(TAG, "list parse failed", th)
            emptyList()
        }
    }

    fun save(ctx: Context, items: List<DownloadEntry>) {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = json.encodeToString(ListSerializer(DownloadEntry.serializer()), items)
        // apply() writes to disk asynchronously, but the in-memory prefs update at once, so an
        // immediate list() sees this list.
        prefs.edit().putString(K_LIST, raw).apply()
    }

    /**
     * Enqueue a download. Returns a synthetic [Long] id used as an opaque
     * identifier via status()/remove(), or null on failure.
     */
    fun enqueue(ctx: Context, sourceUrl: String, title: String): Long? {
        return try {
            val safe = title.replace(Regex("[^A-Za-z0-9._-]"), "_").take(80)
            // Extension from the URL without query string, 2–4 chars; default mp4.
            val ext = sourceUrl.substringAfterLast('.').substringBefore('?').takeIf {
                it.length in 2..4
            } ?: "mp4"
            // The file name is the sanitized title plus the epoch seconds, so re-enqueueing the
            // same title gets a new file.
            val name = "${safe}_${System.currentTimeMillis() / 1000}.$ext"
            val target = StorageManagerHelper.downloadTarget(ctx, name)
            // The epoch-millisecond time doubles as the id keying the persisted list, active and
            // jobs.
            val synthId = System.currentTimeMillis()
            Log.i(TAG, "Enqueue id=$synthId  title=$title  url=${sourceUrl.take(120)}  → $target (volume=${StorageManagerHelper.getActiveVolume(ctx)?.label})")

            // Persist before the coroutine so the entry shows up in the list
            // immediately, even though bytes haven't started flowing.
            val items = list(ctx).toMutableList()
            // Index 0 keeps the list newest-first.
            items.add(0, DownloadEntry(synthId, title, sourceUrl, target.absolutePath, System.currentTimeMillis()))
            save(ctx, items)

            // Fire the streamer coroutine
            val live = LiveStatus()
            active[synthId] = live
            val job = scope.launch {
                downloadFile(sourceUrl, target, live)
            }
            jobs[synthId] = job
            synthId
        } catch (th: Exception) {
            Log.e(TAG, "enqueue failed: ${th.message}", th)
            null
        }
    }

    /**
     * Stream-download [url] into [outFile], updating [live] for progress
     * polling. Runs on Dispatchers.IO.
     */
    private suspend fun downloadFile(url: String, outFile: File, live: LiveStatus): Unit = withContext(Dispatchers.IO) {
        // Bytes go to a .part file, renamed to outFile once the stream has ended.
        val part = File(outFile.path + ".part")
        try {
            val req = Request.Builder().url(url).get().build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    live.failed = true
                    live.errorMsg = "HTTP ${resp.code}"
                    Log.w(TAG, "HTTP ${resp.code} for $url")
                    // Returning here leaves before the output file is opened, so a failed HTTP
                    // status never creates a file.
                    return@withContext
                }
                val body: ResponseBody = resp.body ?: run {
                    live.failed = true
                    live.errorMsg = "empty body"
                    return@withContext
                }
                // contentLength() is -1 when the server sends no length. status() then falls back
                // to the downloaded count once complete.
                live.total = body.contentLength()
                val source = body.source()
                outFile.parentFile?.mkdirs()
                part.outputStream().use { os ->
                    val buf = ByteArray(8 * 1024)
                    while (true) {
                        ensureActive()
                        val n = source.read(buf)
                        if (n == -1) break
                        os.write(buf, 0, n)
                        // There is a single writer per download. @Volatile makes each new count
                        // visible to status() polling from other threads.
                        live.downloaded += n
                    }
                }
                part.renameTo(outFile)
                live.complete = true
                Log.i(TAG, "Done: ${outFile.absolutePath} (${live.downloaded} bytes)")
            }
        } catch (c: kotlinx.coroutines.CancellationException) {
            Log.i(TAG, "Canceled: $url")
            live.failed = true
            live.errorMsg = "cancelled"
            try { part.delete() } catch (_: Exception) {}
        } catch (th: Exception) {
            live.failed = true
            live.errorMsg = th.message
            Log.e(TAG, "download failed for $url: ${th.message}")
            try { part.delete() } catch (_: Exception) {}
        }
    }

    fun status(ctx: Context, downloadId: Long): Status? {
        val entry = list(ctx).firstOrNull { it.downloadId == downloadId } ?: return null
        val live = active[downloadId]
        val file = File(entry.localPath)
        return when {
            // complete is checked before failed, and any live entry outranks the file-on-disk
            // check.
            live != null && live.complete ->
                Status(downloadId, entry.title, entry.localPath, STATUS_SUCCESSFUL, live.downloaded, if (live.total > 0) live.total else live.downloaded)
            live != null && live.failed ->
                Status(downloadId, entry.title, entry.localPath, STATUS_FAILED, live.downloaded, live.total)
            live != null ->
                Status(downloadId, entry.title, entry.localPath, STATUS_RUNNING, live.downloaded, live.total)
            // With no live entry, for example after the process restarts and active is empty, a
            // file over 1000 bytes counts as finished (an unfinished one is still named .part).
            file.exists() && file.length() > 1000 ->
                // File's on disk but no live coroutine → treat as complete.
                Status(downloadId, entry.title, entry.localPath, STATUS_SUCCESSFUL, file.length(), file.length())
            else ->
                Status(downloadId, entry.title, entry.localPath, STATUS_PENDING, 0, 0)
        }
    }

    /**
     * Returns 0 when there is no live entry or no "HTTP n" in the message. For example "HTTP 404"
     * gives 404.
     */
    fun statusReason(ctx: Context, downloadId: Long): Int {
        val live = active[downloadId] ?: return 0
        // errorMsg is a free-form String (e.g. "HTTP 401"). Extract a
        // numeric HTTP code if present; otherwise return 0 (unknown).
        val msg = live.errorMsg ?: return 0
        val match = Regex("HTTP (\\d+)").find(msg)
        return match?.groupValues?.get(1)?.toIntOrNull() ?: 0
    }

    fun remove(ctx: Context, downloadId: Long, deleteFile: Boolean = true) {
        // Cancel the coroutine if it's still running
        jobs[downloadId]?.cancel()
        jobs.remove(downloadId)
        active.remove(downloadId)
        val items = list(ctx)
        val entry = items.firstOrNull { it.downloadId == downloadId }
        if (deleteFile && entry != null) {
            try { File(entry.localPath).delete() } catch (_: Exception) {}
        }
        // The list is re-read rather than reusing items, so the save starts from the current
        // stored list.
        val remaining = list(ctx).toMutableList()
        remaining.removeAll { it.downloadId == downloadId }
        save(ctx, remaining)
    }
}
