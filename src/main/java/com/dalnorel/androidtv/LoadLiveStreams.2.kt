package com.dalnorel.androidtv

/**
 * Any failure fetching live streams yields an empty list, never an exception.
 */
private fun loadLiveStreams(xtream: XtreamClient): List<LiveStream> = runCatching { xtream.getLiveStreams() }.getOrElse { emptyList() }
