package com.dalnorel.androidtv

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState

/**
 * Runs the bulk download of all movies. Each progress report updates
 * [bulkProgress] and refreshes [entries]; [bulkDownloading] is cleared when
 * the run ends, whether it succeeds or fails.
 */
internal suspend fun bulkDownload(
    context: Context,
    activity: ComponentActivity,
    bulkProgress: MutableState<Pair<Int, Int>?>,
    entries: MutableState<List<DownloadManagerHelper.DownloadEntry>>,
    bulkDownloading: MutableState<Boolean>,
) {
    try {
        // Each report re-lists entries, so downloads added since the last report show up.
        bulkDownloadAllMovies(context, activity) { current, total ->
            bulkProgress.value = current to total
            entries.value = DownloadManagerHelper.list(context)
        }
    } finally {
        // The finally block also runs on an exception or cancellation, so the flag never stays
        // true.
        bulkDownloading.value = false
    }
}
