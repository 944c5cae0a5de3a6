package com.dalnorel.androidtv

import android.content.Intent
import androidx.activity.ComponentActivity

/** Ouvre MovieDetail (per-movie), SeriesDetail (per-série), la chaîne (live) ou son Replay selon le kind. */
internal class HistoryOpenAction(
    private val entry: com.dalnorel.androidtv.HistoryEntry,
    private val activity: ComponentActivity,
) : () -> Unit {
    override fun invoke() {
        // A series entry's id is its series' (PlayerActivity keeps episodes under it); a live or
        // replay entry's is its channel's.
        if (entry.kind == "live") {
            playLiveChannel(activity, makeXtreamOrRedirect(activity) ?: return, entry.id, entry.title, entry.poster)
        } else if (entry.kind == "replay") {
            activity.startActivity(Intent(activity, ReplayActivity::class.java).putExtra("stream_id", entry.id))
        } else if (entry.kind == "movie") {
            val intent = Intent(activity, MovieDetailActivity::class.java)
            intent.putExtra("streamId", entry.id)
            intent.putExtra("title", entry.title)
            intent.putExtra("poster", entry.poster)
            intent.putExtra("ext", entry.ext ?: "mp4")
            activity.startActivity(intent)
        } else {
            val intent = Intent(activity, SeriesDetailActivity::class.java)
            intent.putExtra("seriesId", entry.id)
            intent.putExtra("title", entry.title)
            intent.putExtra("poster", entry.poster)
            activity.startActivity(intent)
        }
    }
}
