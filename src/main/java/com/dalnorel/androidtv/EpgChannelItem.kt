package com.dalnorel.androidtv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Renders one channel in the EPG list. The row is expanded when its stream id
 * equals [expandedId]; toggling collapses it if it was expanded, otherwise
 * expands it.
 */
@Composable
internal fun LazyItemScope.EpgChannelItem(
    index: Int,
    items: List<LiveStream>,
    xtream: XtreamClient,
    dayStart: Long,
    dayEnd: Long,
    epgCache: SnapshotStateMap<Int, List<EpgProgram>>,
    onPlayLive: (LiveStream) -> Unit,
    onPlayProgram: (LiveStream, EpgProgram) -> Unit,
    expandedId: MutableState<Int?>,
) {
    val s = items[index]
    // A single shared id means at most one row is expanded at a time.
    val expandedHere = expandedId.value == s.streamId
    // The toggle reads expandedId at click time rather than the captured expandedHere, so it acts
    // on the current value.
    EpgChannelRow(
        stream = s,
        xtream = xtream,
        dayStart = dayStart,
        dayEnd = dayEnd,
        epgCache = epgCache,
        expanded = expandedHere,
        onToggleExpand = {
            expandedId.value = if (expandedId.value == s.streamId) null else s.streamId
        },
        onPlayLive = { onPlayLive(s) },
        onPlayProgram = { program -> onPlayProgram(s, program) },
    )
}
