/*
 * Puts loaded movie and series lists, with their categories, into the shared in-memory catalog.
 */
package com.dalnorel.androidtv

internal suspend fun applyVodAndSeries(
    movies: List<VodStream>, vc: List<com.dalnorel.androidtv.Category>,
    series: List<SeriesItem>, sc: List<com.dalnorel.androidtv.Category>
) {
    // An empty list skips its update, so the catalog keeps its earlier entries.
    if (movies.isNotEmpty()) InMemoryCatalog.setVod(movies, vc)
    if (series.isNotEmpty()) InMemoryCatalog.setSeries(series, sc)
}
