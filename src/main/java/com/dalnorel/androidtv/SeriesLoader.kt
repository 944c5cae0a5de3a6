package com.dalnorel.androidtv

import kotlinx.coroutines.CoroutineScope

internal class SeriesLoader(private val client: XtreamClient) {
    /**
     * Any fetch failure returns an empty list, same as no series.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<SeriesItem> = runCatching { client.getSeries() }.getOrElse { emptyList() }
}
