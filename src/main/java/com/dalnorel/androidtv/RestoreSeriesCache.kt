package com.dalnorel.androidtv

private suspend fun restoreSeriesCache(cached: CatalogCache.CatalogData) {

    // Puts the cached series and their categories into the in-memory catalog together.
    InMemoryCatalog.setSeries(cached.series, cached.seriesCategories)

}
