package com.dalnorel.androidtv

private suspend fun loadSeries(xtream: XtreamClient): List<SeriesItem> {

    // A failure looks the same as a server that has no series.
    return runCatching { xtream.getSeries() }.getOrElse { emptyList() }

}
