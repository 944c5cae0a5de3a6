package com.dalnorel.androidtv

/**
 * Any exception from the lookup becomes null, as does a missing poster. The title is always
 * searched as a movie.
 */
fun fetchTop5Poster(item: Top5Item): String? = runCatching {
    TmdbClient.fetchTmdb(item.name, "movie")?.poster
}.getOrNull()
