/*
 * Wraps either a VodStream or a SeriesItem, so callers read a shared title, icon URL and series
 * flag without matching the subtype themselves.
 */
package com.dalnorel.androidtv

sealed class HeroItem {
    data class Movie(val data: VodStream) : HeroItem()
    data class Series(val data: SeriesItem) : HeroItem()

    val title: String get() = when (this) { is Movie -> data.name; is Series -> data.name }
    val iconUrl: String? get() = when (this) { is Movie -> data.streamIcon; is Series -> data.cover }
    val isSeries: Boolean get() = this is Series
}
