package com.dalnorel.androidtv

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.delay

/**
 * Every two seconds, refreshes the [DownloadManagerHelper.Status] of every
 * known [DownloadManagerHelper.DownloadEntry] into [statuses] (entries with no
 * status are left untouched) and re-reads [StorageManagerHelper.listVolumes]
 * into [volumes]. Runs until the calling coroutine is cancelled.
 */
internal suspend fun pollDownloads(
    ctx: Context,
    entries: MutableState<List<DownloadManagerHelper.DownloadEntry>>,
    statuses: SnapshotStateMap<Long, DownloadManagerHelper.Status>,
    volumes: MutableState<List<StorageManagerHelper.Volume>>,
) {
    // The loop has no exit of its own; it stops only when cancellation is raised at the delay
    // below.
    while (true) {
        for (entry in entries.value) {
            // A null status leaves the previous map entry in place, so a row keeps its last known
            // status.
            DownloadManagerHelper.status(ctx, entry.downloadId)?.let { statuses[entry.downloadId] = it }
        }
        volumes.value = StorageManagerHelper.listVolumes(ctx)
        delay(2000L)
    }
}
