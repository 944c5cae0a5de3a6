/*
 * Fetches movie streams on the IO dispatcher, and any exception yields an empty list that later
 * callers skip.
 */
package com.dalnorel.androidtv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadMovies(xtream: XtreamClient): List<VodStream> =
    withContext(Dispatchers.IO) { runCatching { xtream.getVodStreams() }.getOrElse { emptyList() } }
