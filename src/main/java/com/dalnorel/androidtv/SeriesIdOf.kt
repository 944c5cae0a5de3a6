/*
 * Key selector that maps a series to its seriesId.
 */
package com.dalnorel.androidtv

internal object SeriesIdOf : (SeriesItem) -> Any {
    override fun invoke(s: SeriesItem): Any = s.seriesId
}
