/*
 * Copies a cached catalog into memory, replacing movies and series even when a list is empty.
 */
package com.dalnorel.androidtv

internal suspend fun setCatalogFromCache(cached: CatalogCache.CatalogData) {
    InMemoryCatalog.setVod(cached.movies, cached.vodCategories)
    InMemoryCatalog.setSeries(cached.series, cached.seriesCategories)
}
