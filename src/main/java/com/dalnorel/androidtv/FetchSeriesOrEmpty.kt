/*
 * Returns the client's series list, or an empty list if the call throws.
 */
package com.dalnorel.androidtv

fun fetchSeriesOrEmpty(client: XtreamClient): List<SeriesItem> =
    runCatching { client.getSeries() }.getOrElse { emptyList() }
