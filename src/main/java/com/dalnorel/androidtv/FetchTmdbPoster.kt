package com.dalnorel.androidtv

/** Fetch the TMDB poster; null on failure. */
internal suspend fun fetchTmdbPoster(title: String, type: String): String? =
    runCatching { TmdbClient.fetchTmdb(title, type)?.poster }.getOrNull()
