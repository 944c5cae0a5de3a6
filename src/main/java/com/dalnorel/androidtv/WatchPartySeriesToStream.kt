package com.dalnorel.androidtv

/**
 * Marks the result with extension "series", which WatchPartyStreamPick treats as a series.
 */
internal object WatchPartySeriesToStream : (SeriesItem) -> VodStream {
    override fun invoke(it: SeriesItem): VodStream =
        VodStream(
            it.seriesId,
            it.name,
            it.cover,
            "series",
            it.rating,
            it.addedTs,
            it.categoryId,
        )
}
