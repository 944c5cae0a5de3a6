package com.dalnorel.androidtv

import android.util.Log
import androidx.compose.runtime.MutableState

suspend fun loadReplayChannels(
    xtream: XtreamClient,
    allChannels: MutableState<List<LiveStream>>,
    loading: MutableState<Boolean>
) {
    val liveStreams = try {
        xtream.getLiveStreams()
    } catch (e: Throwable) {
        Log.e("Replay", "getLiveStreams failed", e)
        // Any failure becomes an empty list, so loading still ends and the channel list is
        // cleared.
        emptyList()
    }

    // Keep channels with a TV archive; fall back to filtering all channels by replay platform keywords
    val catchupList = liveStreams
        .filter { it.tvArchive }

    val finalList = if (catchupList.isNotEmpty()) {
        catchupList.sortedBy { it.name }
    } else {
        // Both sides are lowercased, so keyword matching ignores case.
        val keywords = REPLAY_PLATFORMS.flatMap { it.keywords }.map { it.lowercase() }
        liveStreams
            .filter { stream ->
                val n = stream.name.lowercase()
                keywords.any { n.contains(it) }
            }
            .sortedBy { it.name }
    }

    allChannels.value = finalList
    loading.value = false
}
