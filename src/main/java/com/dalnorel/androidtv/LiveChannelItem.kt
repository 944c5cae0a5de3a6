package com.dalnorel.androidtv

import androidx.compose.runtime.Composable
import androidx.tv.foundation.lazy.list.TvLazyListItemScope

private class LiveChannelItem(
    private val shown: List<LiveStream>,
    private val xtream: XtreamClient,
    private val channelIndexMap: Map<Int, Int>,
    private val onClick: (LiveStream, List<LiveStream>) -> Unit,
    private val filtered: List<LiveStream>
) : @Composable TvLazyListItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: TvLazyListItemScope, idx: Int) {
        val s = shown[idx]
        // Rows are drawn from shown, but clicks pass filtered as the list; a stream missing from
        // channelIndexMap gets index 0.
        LiveChannelListRow(
            s.name,
            xtream.proxiedImageUrl(s.streamIcon),
            s.streamIcon,
            xtream,
            s.streamId,
            channelIndexMap[s.streamId] ?: 0
        ) { onClick(s, filtered) }
    }
}
