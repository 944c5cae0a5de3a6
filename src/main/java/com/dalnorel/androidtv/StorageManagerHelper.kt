package com.dalnorel.androidtv

import android.content.Context
import android.os.Environment
import android.os.StatFs
import android.util.Log
import java.io.File

/**
 * Helps picking which external storage volume to download VOD movies on.
 *
 * <p>Uses {@link android.content.Context#getExternalFilesDirs}, which returns
 * app-specific paths for every mounted storage (internal + removable), to let
 * the user pick where to put downloads.
 */
object StorageManagerHelper {
    private const val TAG = "StorageHelper"
    private const val PREFS = "dalnorel-storage"
    private const val K_ACTIVE_PATH = "active_path"

    data class Volume(
        val absolutePath: String,
        val label: String,
        val isRemovable: Boolean,
        val totalBytes: Long,
        val freeBytes: Long
    ) {
        /**
         * 1_073_741_824 is 1024³, so 2_147_483_648 free bytes shows as "2.0 Go".
         */
        val freeGb: String get() = "%.1f Go".format(freeBytes / 1_073_741_824.0)
        val totalGb: String get() = "%.1f Go".format(totalBytes / 1_073_741_824.0)
        /**
         * Integer percentage, truncated: total 1000, free 333 gives 66. A zero total yields 0
         * instead of dividing by zero.
         */
        val usedPercent: Int get() = if (totalBytes > 0) ((totalBytes - freeBytes) * 100 / totalBytes).toInt() else 0
    }

    /** Lists the mounted storage volumes; on failure returns the volumes gathered so far. */
    fun listVolumes(ctx: Context): List<Volume> {
        val out = mutableListOf<Volume>()
        return try {
            val files: Array<File?> = ctx.getExternalFilesDirs(Environment.DIRECTORY_MOVIES)
            for ((i, f) in files.withIndex()) {
                // Entries are null for volumes that are not currently mounted.
                if (f == null) continue
                try {
                    if (!f.exists()) f.mkdirs()
                    val stat = StatFs(f.absolutePath)
                    val total = stat.totalBytes
                    val free = stat.availableBytes
                    // Index 0 is the primary storage; every later index counts as removable.
                    val isRemovable = i > 0
                    val label = when {
                        i == 0 -> "Stockage interne"
                        // The first extra volume gets no number, so index 2 becomes "Disque USB
                        // #2".
                        f.absolutePath.contains("/sdcard", ignoreCase = true) -> "Carte SD"
                        else -> "Disque USB ${if (i > 1) "#$i" else ""}".trim()
                    }
                    out.add(Volume(f.absolutePath, label, isRemovable, total, free))
                } catch (e: Exception) {
                    Log.w(TAG, "stat failed for ${f.absolutePath}", e)
                }
            }
            out
        } catch (e: Exception) {
            Log.e(TAG, "listVolumes failed", e)
            out
        }
    }

    fun hasRemovableVolume(ctx: Context): Boolean = listVolumes(ctx).any { it.isRemovable }

    fun getActivePath(ctx: Context): String {
        val saved = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(K_ACTIVE_PATH, null)
        if (saved != null) {
            // Validate the saved path still exists in the current volume list.
            val valid = listVolumes(ctx).map { it.absolutePath }.contains(saved)
            // Match is by exact path string.
            if (valid) return saved
            // Saved path is stale (e.g. SD card was removed) → fallback to first volume.
            Log.w(TAG, "saved path $saved no longer mounted — falling back to internal")
        }
        // Default: first volume, otherwise the app's internal files dir.
        return listVolumes(ctx).firstOrNull()?.absolutePath ?: ctx.filesDir.absolutePath
    }

    /**
     * Passing null clears the choice, so getActivePath falls back to the first volume.
     */
    fun setActivePath(ctx: Context, path: String?) {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val ed = sp.edit()
        if (path == null) ed.remove(K_ACTIVE_PATH) else ed.putString(K_ACTIVE_PATH, path)
        ed.apply()
    }

    /** Returns the volume matching the active path, or null if none matches. */
    fun getActiveVolume(ctx: Context): Volume? {
        val active = getActivePath(ctx)
        // Null when the active path is the filesDir fallback.
        return listVolumes(ctx).firstOrNull { it.absolutePath == active }
    }

    /** Returns a file with the given name inside the active storage directory, creating the directory if needed. */
    fun downloadTarget(ctx: Context, fileName: String): File =
        File(File(getActivePath(ctx)).also { if (!it.exists()) it.mkdirs() }, fileName)
}
