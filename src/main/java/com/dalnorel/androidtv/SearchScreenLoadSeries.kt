/*
 * Fetches series on the IO dispatcher, and any exception yields an empty list.
 */
package com.dalnorel.androidtv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadSeries(xtream: XtreamClient): List<SeriesItem> =
    withContext(Dispatchers.IO) { runCatching { xtream.getSeries() }.getOrElse { emptyList() } }
