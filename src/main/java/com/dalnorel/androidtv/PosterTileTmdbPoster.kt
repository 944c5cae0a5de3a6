package com.dalnorel.androidtv

suspend fun posterTileTmdbPoster(item: PosterItem): String? {
    // Every item is looked up as a movie. Any failure or missing match returns null.
    return try {
        val guessType = "movie"
        val tmdb = TmdbClient.fetchTmdb(item.name, guessType)
        tmdb?.poster
    } catch(t: Throwable) { 
        null 
    }
}
