/*
 * Builds the row lambda for a lazy list of replay channels. A row counts as selected when its
 * stream id equals the selected channel's id.
 */
package com.dalnorel.androidtv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal fun replayItemContent(
    items: List<LiveStream>,
    xtream: XtreamClient,
    selectedChannel: MutableState<LiveStream?>,
    dayOffset: MutableState<Int>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val channel = items[index]
    val isSelected = selectedChannel.value?.streamId == channel.streamId
    val onSelect = remember(channel) {
        {
            // Picking a channel also resets the day offset to 0. The callback is remembered per
            // channel, so it stays the same across recompositions.
            selectedChannel.value = channel
            dayOffset.value = 0
        }
    }
    ReplayChannelItem(channel, xtream, isSelected, onSelect)
}
