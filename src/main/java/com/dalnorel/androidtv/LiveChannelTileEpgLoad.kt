package com.dalnorel.androidtv

import androidx.compose.runtime.MutableState

// Loads the live EPG entry for a channel and publishes it when one is found.
internal suspend fun liveChannelTileEpgLoad(
    xtream: XtreamClient,
    streamId: Int,
    name: String,
    epgState: MutableState<EpgLiveCache.Entry?>,
) {
    // A null fetch leaves the current entry in place instead of clearing it.
    EpgLiveCache.fetch(xtream, streamId, name)?.let { epgState.value = it }
}
