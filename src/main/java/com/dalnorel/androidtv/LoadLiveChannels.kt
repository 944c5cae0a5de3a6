package com.dalnorel.androidtv

import android.util.Log
import androidx.compose.runtime.MutableState

/**
 * Loads the [LiveStream] list, adult channels left out, into [allChannels] and drops the
 * "loading" flag either way. A failure here is logged and swallowed.
 */
internal suspend fun loadLiveChannels(
    xtream: XtreamClient,
    allChannels: MutableState<List<LiveStream>>,
    loading: MutableState<Boolean>,
) {
    try {
        allChannels.value = safeLiveStreams(xtream)
    } catch (e: Throwable) {
        Log.w("EPG", "getLiveStreams failed", e)
    } finally {
        // On failure allChannels keeps its previous value.
        loading.value = false
    }
}

/** The panel's live channels without the adult ones (flagged category or adult title). */
internal fun safeLiveStreams(xtream: XtreamClient): List<LiveStream> {
    val adultIds = AdultFilter.adultCategoryIds(xtream.getLiveCategories())
    return xtream.getLiveStreams().filterNot { AdultFilter.isAdultChannel(it, adultIds) }
}
