package com.dalnorel.androidtv

/**
 * Any Throwable from the fetch yields an empty list; nothing propagates.
 */
private suspend fun loadVodStreamsOrEmpty(xtream: XtreamClient): List<VodStream> = try {
    xtream.getVodStreams()
} catch (_: Throwable) {
    emptyList()
}
