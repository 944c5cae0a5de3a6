package com.dalnorel.androidtv

/**
 * Any exception from getSeries becomes an empty list for the caller.
 */
private fun loadSeries(xtream: XtreamClient): List<SeriesItem> = runCatching { xtream.getSeries() }.getOrElse { emptyList() }
