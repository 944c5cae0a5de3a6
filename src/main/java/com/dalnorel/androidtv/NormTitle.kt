package com.dalnorel.androidtv

import java.text.Normalizer

/**
 * Title key for matching catalogue names with TMDB titles: provider tags removed by
 * [TmdbClient.cleanTitle], accents dropped, lowercase, punctuation folded to single spaces.
 */
internal fun normTitle(s: String): String =
    Normalizer.normalize(TmdbClient.cleanTitle(s), Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .lowercase()
        .replace(Regex("[^a-z0-9]+"), " ")
        .trim()
