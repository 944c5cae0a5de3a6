package com.dalnorel.androidtv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on IO; any failure becomes an empty list, indistinguishable from none.
 */
private suspend fun loadLiveStreams(xtream: XtreamClient): List<LiveStream> =
    withContext(Dispatchers.IO) {
        runCatching { xtream.getLiveStreams() }.getOrDefault(emptyList())
    }
