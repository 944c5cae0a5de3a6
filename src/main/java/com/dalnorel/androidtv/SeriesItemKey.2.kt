package com.dalnorel.androidtv

/**
 * Grid key: seriesId must be unique, because duplicate keys make lazy grids throw.
 */
internal object SeriesItemKey : (SeriesItem) -> Any? {
    override fun invoke(it: SeriesItem) = it.seriesId

}
