package com.dalnorel.androidtv

import android.util.Log
import androidx.compose.runtime.MutableState

/**
 * Loads the full [LiveStream] list into [allChannels] and drops the
 * "loading" flag either way. A failure here is logged and swallowed.
 */
internal suspend fun loadLiveChannels(
    xtream: XtreamClient,
    allChannels: MutableState<List<LiveStream>>,
    loading: MutableState<Boolean>,
) {
    try {
        allChannels.value = xtream.getLiveStreams()
    } catch (e: Throwable) {
        Log.w("EPG", "getLiveStreams failed", e)
    } finally {
        // On failure allChannels keeps its previous value.
        loading.value = false
    }
}
