/*
 * Fills the replay channel list from the live streams, picks the starting channel, then ends
 * loading. Channels flagged with archive support win, and keyword matching is used only when none
 * are flagged.
 */
package com.dalnorel.androidtv

import android.util.Log
import androidx.compose.runtime.MutableState

internal fun loadReplayChannels(
    xtream: XtreamClient,
    preselectChannelId: Int,
    allChannels: MutableState<List<LiveStream>>,
    selectedChannel: MutableState<LiveStream?>,
    loading: MutableState<Boolean>
) {
    // A failed fetch becomes an empty list, so the rest still runs and loading is still cleared.
    val liveStreams = try {
        safeLiveStreams(xtream)
    } catch (e: Throwable) {
        Log.e("Replay", "getLiveStreams failed", e)
        emptyList()
    }
    val tvArchiveChans = liveStreams.filter { it.tvArchive }
    allChannels.value = if (tvArchiveChans.isNotEmpty()) {
        tvArchiveChans.sortedBy { it.name }
    } else {
        // Fallback: filter channels whose name contains any known platform keyword
        val replayKeywords = REPLAY_PLATFORMS.flatMap { it.keywords }.map { it.lowercase() }
        liveStreams
            .filter { stream -> replayKeywords.any { stream.name.lowercase().contains(it) } }
            .sortedBy { it.name }
    }
    // A positive id that is missing from the list falls back to the first channel, and an empty
    // list gives null.
    selectedChannel.value = if (preselectChannelId > 0) {
        allChannels.value.firstOrNull { it.streamId == preselectChannelId }
            ?: allChannels.value.firstOrNull()
    } else {
        allChannels.value.firstOrNull()
    }
    // This is cleared last, after the channel list and selection are already set.
    loading.value = false
}
