package com.dalnorel.androidtv

/**
 * Any exception from the lookup becomes null, as does a missing poster. A series is searched as
 * TMDB's "tv", anything else as a movie.
 */
fun fetchTop5Poster(item: Top5Item): String? = runCatching {
    TmdbClient.fetchTmdb(item.name, if (item.kind == "series") "tv" else "movie")?.poster
}.getOrNull()
