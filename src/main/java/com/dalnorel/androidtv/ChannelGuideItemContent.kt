package com.dalnorel.androidtv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

/** Linha do guia: marca o canal atual e so ele recebe o FocusRequester. */
internal class ChannelGuideItemContent(
    private val items: List<GuideChannel>,
    private val channels: List<GuideChannel>,
    private val currentIdx: Int,
    private val xtream: XtreamClient,
    private val currentRequester: FocusRequester,
    private val onPick: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val ch = items[i]
        // getOrNull stops an out-of-range currentIdx, e.g. -1, from throwing; then no row is
        // current.
        val isCurrent = channels.getOrNull(currentIdx)?.streamId == ch.streamId
        // The pick index comes from channels, the same list currentIdx points into.
        GuideChannelRow(
            ch,
            isCurrent,
            xtream,
            if (isCurrent) currentRequester else null,
            ChannelGuidePickAction(onPick, channels, ch),
        )
    }
}
