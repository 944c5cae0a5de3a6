/*
 * Repackages a SeriesItem as a VodStream with a fixed "series" marker so stream-based code handles
 * series.
 */
package com.dalnorel.androidtv

internal object WatchPartySeriesToStream : (SeriesItem) -> VodStream {
    override fun invoke(series: SeriesItem): VodStream =
        VodStream(
            series.seriesId,
            series.name,
            series.cover,
            "series",
            series.rating,
            series.addedTs,
            series.categoryId,
        )
}
