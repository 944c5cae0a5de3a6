/*
 * Builds one row of a TV lazy channel list from an index into shown. The first kind draws a
 * numbered row, and a click hands the stream and a list to the caller's callback. The adult kind
 * shows no number and opens the live player itself, with a URL built from the stream id. In both,
 * the index must lie within shown, or the list lookup throws.
 */
package com.dalnorel.androidtv

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.tv.foundation.lazy.list.TvLazyListItemScope

internal class LiveChannelItem(
    private val shown: List<LiveStream>,
    private val xtream: XtreamClient,
    private val channelNumbers: Map<Int, Int>,
    private val onClick: (LiveStream, List<LiveStream>) -> Unit,
    private val filtered: List<LiveStream>
) {
    @Composable
    operator fun invoke(scope: TvLazyListItemScope, index: Int) {
        val ch = shown[index]
        // Rows are drawn from shown, but clicks pass filtered as the list; a stream missing from
        // channelNumbers gets number 0.
        LiveChannelListRow(
            ch.name,
            xtream.proxiedImageUrl(ch.streamIcon),
            xtream,
            ch.streamId,
            channelNumbers[ch.streamId] ?: 0
        ) { onClick(ch, filtered) }
    }
}

/** The 18+ channel list row. */
internal class AdultLiveChannelItem(
    private val shown: List<LiveStream>,
    private val xtream: XtreamClient,
    private val activity: ComponentActivity,
    private val channels: MutableState<List<LiveStream>>,
) {
    @Composable
    operator fun invoke(scope: TvLazyListItemScope, index: Int) {
        val ch = shown[index]
        // The live URL is rebuilt on each recomposition, before the row is drawn, and goes to
        // OpenLivePlayer with the shared channels state.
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
