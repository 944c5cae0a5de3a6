package com.dalnorel.androidtv

import android.content.Intent
import androidx.activity.ComponentActivity

/** Ouvre MovieDetail (per-movie) OU SeriesDetail (per-série) selon le kind. */
internal class HistoryOpenAction(
    private val entry: com.dalnorel.androidtv.HistoryEntry,
    private val activity: ComponentActivity,
) : () -> Unit {
    override fun invoke() {
        // Only kind "movie" goes to MovieDetailActivity. Every other kind, live included, opens
        // SeriesDetailActivity with id passed as seriesId.
        if (entry.kind == "movie") {
            val ih = Intent(activity, MovieDetailActivity::class.java)
            ih.putExtra("streamId", entry.id)
            ih.putExtra("title", entry.title)
            ih.putExtra("poster", entry.poster)
            ih.putExtra("ext", entry.ext ?: "mp4")
            activity.startActivity(ih)
        } else {
            val ih = Intent(activity, SeriesDetailActivity::class.java)
            ih.putExtra("seriesId", entry.id)
            ih.putExtra("title", entry.title)
            ih.putExtra("poster", entry.poster)
            activity.startActivity(ih)
        }
    }
}
