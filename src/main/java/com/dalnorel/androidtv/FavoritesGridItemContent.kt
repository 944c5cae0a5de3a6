/*
 * Draws one favourites grid cell as a poster tile whose click opens the item according to its
 * kind. It also holds the live-channel launcher that history entries use. Live entries go straight
 * to the player with a one-channel list, while series and all other kinds open a detail screen
 * keyed by the entry's id.
 */
package com.dalnorel.androidtv

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.tv.foundation.lazy.grid.TvLazyGridItemScope

/** Plays one channel (a favourite's or a history entry's). */
internal fun playLiveChannel(activity: ComponentActivity, xtream: XtreamClient, id: Int, title: String, poster: String?) {
    // The player gets a one-channel list at position 0, so live switching stays on this
    // channel.
    val intent = Intent(activity, com.dalnorel.androidtv.PlayerActivity::class.java)
    // The stream URL comes from the Xtream client, built from the channel id.
    intent.putExtra("url", xtream.liveUrl(id))
    intent.putExtra("title", title)
    intent.putExtra("poster", poster)
    intent.putExtra("liveChannelIds", intArrayOf(id))
    intent.putExtra("liveChannelNames", arrayOf(title))
    // A missing logo is passed as an empty string so the array holds no nulls.
    intent.putExtra("liveChannelLogos", arrayOf(poster ?: ""))
    intent.putExtra("liveCurrentIndex", 0)
    activity.startActivity(intent)
}

/**
 * Reads items[index] directly, so index must lie inside the list.
 */
@Composable
fun TvLazyGridItemScope.FavoritesGridItemContent(
    items: List<com.dalnorel.androidtv.FavoriteEntry>,
    index: Int,
    activity: ComponentActivity,
    xtream: com.dalnorel.androidtv.XtreamClient,
) {
    // Route chaque item selon son `kind` (live/movie/series).
    val entry = items[index]
    // Any kind other than live or series, unknown ones included, opens the movie detail screen.
    com.dalnorel.androidtv.GridPosterTile(
        entry.title,
        entry.poster,
        null,
        when (entry.kind) {
            "live" -> {
                { playLiveChannel(activity, xtream, entry.id, entry.title, entry.poster) }
            }
            "series" -> {
                {
                    val intent = Intent(activity, com.dalnorel.androidtv.SeriesDetailActivity::class.java)
                    intent.putExtra("seriesId", entry.id)
                    intent.putExtra("title", entry.title)
                    intent.putExtra("poster", entry.poster)
                    activity.startActivity(intent)
                }
            }
            else -> {
                {
                    val intent = Intent(activity, com.dalnorel.androidtv.MovieDetailActivity::class.java)
                    intent.putExtra("streamId", entry.id)
                    intent.putExtra("title", entry.title)
                    intent.putExtra("poster", entry.poster)
                    // Falls back to mp4 when no container extension is stored.
                    intent.putExtra("ext", entry.ext ?: "mp4")
                    activity.startActivity(intent)
                }
            }
        },
        entry.kind,
        entry.id,
        entry.ext,
    )
}
