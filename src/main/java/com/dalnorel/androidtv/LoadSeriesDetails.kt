package com.dalnorel.androidtv

import androidx.compose.runtime.MutableState

// Charger les détails d'une série depuis TMDB + saisons depuis le panel
private fun loadSeriesDetails(
    title: String,
    xtream: XtreamClient,
    seriesId: Int,
    details: MutableState<TmdbClient.TmdbDetails?>,
    seasons: MutableState<List<Season>>,
    loading: MutableState<Boolean>
) {
    // Charger les détails TMDB
    details.value = TmdbClient.fetchDetails(title, "tv")
    // Charger les saisons/épisodes depuis le panel
    seasons.value = fetchSeriesInfo(xtream, seriesId)
    // Cleared only after both fetches return; a throw from either leaves loading true.
    loading.value = false
}
