package com.dalnorel.androidtv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap

@Composable
fun EpgChannelRow(
    stream: LiveStream,
    xtream: XtreamClient,
    dayStart: Long,
    dayEnd: Long,
    epgCache: SnapshotStateMap<Int, List<EpgProgram>>,
    expanded: Boolean,
    onToggleExpand: () -> Unit,
    onPlayLive: () -> Unit,
    onPlayProgram: (EpgProgram) -> Unit,
) {}
