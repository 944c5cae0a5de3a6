package com.dalnorel.androidtv

/** Apply a movie list + categories to the in-memory catalog. */
internal suspend fun applyVodCatalog(movies: List<VodStream>, categories: List<Category>) {
    // Both lists go in through a single setVod call.
    InMemoryCatalog.setVod(movies, categories)
}
