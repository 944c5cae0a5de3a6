/*
 * Saves the series list and its categories into the in-memory catalog.
 */
package com.dalnorel.androidtv

internal suspend fun storeSeries(s: List<SeriesItem>, c: List<Category>) {

    InMemoryCatalog.setSeries(s, c)

}
