package com.dalnorel.androidtv

/**
 * Restores cached VOD/series data into [InMemoryCatalog].
 */
internal fun restoreCachedCatalog(cached: CatalogCache.CatalogData) {
    // Unlike live updates, cached lists are applied even when empty.
    InMemoryCatalog.setVod(cached.movies, cached.vodCategories)
    InMemoryCatalog.setSeries(cached.series, cached.seriesCategories)
}
