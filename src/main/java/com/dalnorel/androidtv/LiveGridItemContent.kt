package com.dalnorel.androidtv

import androidx.compose.runtime.Composable
import androidx.tv.foundation.lazy.grid.TvLazyGridItemScope
import java.net.URLEncoder

internal class LiveGridItemContent(
    private val items: List<LiveStream>,
    private val xtream: XtreamClient,
    private val channelNumbers: Map<Int, Int>,
    private val onClick: (LiveStream, List<LiveStream>) -> Unit,
    private val filtered: List<LiveStream>,
) {
    @Composable
    operator fun invoke(scope: TvLazyGridItemScope, index: Int) {
        val ch = items[index]
        // liveUrl is URL-encoded below so its '?' and '&' stay inside the snapshot request's url
        // parameter.
        val liveUrl = xtream.liveUrl(ch.streamId)
        // Miniatura del canal generada a partir de su URL en vivo
        val snapshotUrl = backend("https://tv-snapshots.example/api/livesnap/") + ch.streamId + "?url=" +
            URLEncoder.encode(liveUrl, "UTF-8")
        // Channels missing from channelNumbers show number 0; clicks pass the whole filtered
        // list, not just this item.
        LiveChannelTile(
            name = ch.name,
            logoUrl = xtream.proxiedImageUrl(ch.streamIcon),
            snapshotUrl = snapshotUrl,
            xtream = xtream,
            id = ch.streamId,
            number = channelNumbers[ch.streamId] ?: 0,
            onClick = { onClick(ch, filtered) }
        )
    }
}
