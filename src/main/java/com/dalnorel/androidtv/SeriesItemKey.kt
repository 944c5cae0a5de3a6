package com.dalnorel.androidtv

/**
 * Grid keys must be unique, so duplicate series ids would throw.
 */
internal object SeriesItemKey : Function1<SeriesItem, Any?> {
    override fun invoke(s: SeriesItem): Any? = s.seriesId
}
