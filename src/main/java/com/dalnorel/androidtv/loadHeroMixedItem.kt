/*
 * Fills a hero item's backdrop and overview states from TMDB, using the basic lookup only when the
 * detailed one returns null.
 */
package com.dalnorel.androidtv

import androidx.compose.runtime.MutableState

internal fun loadHeroMixedItem(
    current: HeroItem,
    backdrop: MutableState<String?>,
    overview: MutableState<String>
) {
    // Series are queried as "tv" and everything else as "movie".
    val type = if (current.isSeries) "tv" else "movie"
    val details = TmdbClient.fetchDetails(current.title, type)
    if (details != null) {
        backdrop.value = details.backdrop
        overview.value = details.overview
    } else {
        // No details found: fall back to the basic TMDB lookup
        val r = TmdbClient.fetchTmdb(current.title, type)
        backdrop.value = r?.backdrop
        overview.value = r?.overview ?: ""
    }
}
