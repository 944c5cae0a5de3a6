/*
 * Renders the grid cell for the stream at idx in filtered. On click, it starts PlayerActivity with
 * that stream's URL, title and poster, plus the full channel list. The snapshot URL carries the
 * live URL, UTF-8 URL-encoded, as a query parameter passed through backend(). The channel extras
 * are read from allAdult at click time, not from filtered, so the player gets the list as it
 * stands then.
 */
package com.dalnorel.androidtv

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.tv.foundation.lazy.grid.TvLazyGridItemScope

internal class AdultScreenItemContent(
    private val filtered: List<LiveStream>,
    private val xtream: XtreamClient,
    private val activity: ComponentActivity,
    private val allAdult: MutableState<List<LiveStream>>,
) {
    @Composable
    operator fun invoke(scope: TvLazyGridItemScope, idx: Int) {
        val s = filtered[idx]
        val streamUrl = xtream.liveUrl(s.streamId)
        val encoded = java.net.URLEncoder.encode(streamUrl, "UTF-8")
        val snapshotUrl = backend("https://livesnap.example/api/livesnap/${s.streamId}?url=$encoded")
        LiveChannelTile(
            id = s.streamId,
            name = s.name,
            logoUrl = xtream.proxiedImageUrl(s.streamIcon),
            snapshotUrl = snapshotUrl,
            xtream = xtream,
            onClick = {
                val intent = android.content.Intent(activity, PlayerActivity::class.java).apply {
                    putExtra("url", streamUrl)
                    putExtra("title", s.name)
                    putExtra("poster", xtream.proxiedImageUrl(s.streamIcon))
                    // The full channel list lets the player switch channels without leaving it
                    val channels = allAdult.value
                    putExtra("liveChannelIds",   channels.map { it.streamId }.toIntArray())
                    putExtra("liveChannelNames", channels.map { it.name }.toTypedArray())
                    // Null logos become empty strings so this array keeps the same length and
                    // order as the ids and names.
                    putExtra("liveChannelLogos", channels.map { xtream.proxiedImageUrl(it.streamIcon) ?: "" }.toTypedArray())
                    // This is -1 if the clicked stream is not in allAdult, for example when
                    // filtered holds an item missing from it.
                    putExtra("liveCurrentIndex", channels.indexOfFirst { it.streamId == s.streamId })
                }
                activity.startActivity(intent)
            },
        )
    }
}
