package com.dalnorel.androidtv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on IO; any failure becomes an empty list, indistinguishable from none.
 */
private suspend fun loadLiveCategories(xtream: XtreamClient): List<Category> =
    withContext(Dispatchers.IO) {
        runCatching { xtream.getLiveCategories() }.getOrDefault(emptyList())
    }
