package com.dalnorel.androidtv

/** Publishes the cached live channels and categories from [liveCached] to [InMemoryCatalog]. */
private fun refreshLiveCache(liveCached: CatalogCache.LiveData) {
    // Same publish path as setLiveLists, fed from the cached snapshot.
    InMemoryCatalog.setLive(liveCached.channels, liveCached.categories)
}
