package com.dalnorel.androidtv

import androidx.compose.runtime.MutableState

/** Fetch TMDB movie details by title, then clear the loading flag. */
private suspend fun loadMovieDetails(
    title: String,
    details: MutableState<TmdbClient.TmdbDetails?>,
    loading: MutableState<Boolean>
) {
    // Details are set before loading is cleared, so a reader seeing false already has the result.
    details.value = TmdbClient.fetchDetails(title, "movie")
    loading.value = false
}
