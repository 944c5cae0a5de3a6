package com.dalnorel.androidtv

import androidx.compose.runtime.MutableState

// ─────────────────────────────────────────────────────────────────────────────
// Hero banner load helpers
// ─────────────────────────────────────────────────────────────────────────────

private fun loadHeroStream(
    current: VodStream,
    backdrop: MutableState<String?>,
    overview: MutableState<String>
) {
    // A failed lookup still overwrites both fields: null backdrop and empty overview.
    val r = TmdbClient.fetchTmdb(current.name, "movie")
    backdrop.value = r?.backdrop
    overview.value = r?.overview ?: ""
}
