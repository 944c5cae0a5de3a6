package com.dalnorel.androidtv

import android.content.Context
import androidx.activity.ComponentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Enqueues every movie of the safe catalogue (adult categories excluded), reporting
 * (done, total) after each one.
 */
internal suspend fun bulkDownloadAllMovies(
    context: Context,
    activity: ComponentActivity,
    onProgress: (current: Int, total: Int) -> Unit,
) {
    val xtream = makeXtreamOrRedirect(activity) ?: return
    val movies = InMemoryCatalog.safeMovies.value
    movies.forEachIndexed { i, m ->
        withContext(Dispatchers.IO) {
            DownloadManagerHelper.enqueue(context, xtream.movieUrl(m.streamId, m.containerExtension.ifBlank { "mp4" }), m.name)
        }
        onProgress(i + 1, movies.size)
    }
}
