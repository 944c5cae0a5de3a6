package com.dalnorel.androidtv

/** Seed the in-memory catalog with the cached movies and categories. */
private suspend fun applyCachedCatalog(cached: CatalogCache.CatalogData) {
    // Cached movies and categories are handed over together in one setVod call.
    InMemoryCatalog.setVod(cached.movies, cached.vodCategories)
}
