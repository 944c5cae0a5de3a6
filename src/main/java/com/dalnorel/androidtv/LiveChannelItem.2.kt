package com.dalnorel.androidtv

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.tv.foundation.lazy.list.TvLazyListItemScope

internal class LiveChannelItem(
    private val shown: List<LiveStream>,
    private val xtream: XtreamClient,
    private val activity: ComponentActivity,
    private val channels: MutableState<List<LiveStream>>,
) : (TvLazyListItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: TvLazyListItemScope, index: Int) {
        // shown may differ from channels.value; OpenLivePlayer finds the player position by
        // streamId.
        val ch = shown[index]
        // The URL is built at composition, before any click.
        val liveUrl = xtream.liveUrl(ch.streamId)
        LiveChannelListRow(
            name = ch.name,
            poster = xtream.proxiedImageUrl(ch.streamIcon),
            xtream = xtream,
            channelId = ch.streamId,
            onOpen = OpenLivePlayer(activity, liveUrl, ch, xtream, channels),
        )
    }
}
