/*
 * Fetches series categories on the IO dispatcher, and any exception gives an empty category list.
 */
package com.dalnorel.androidtv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadSeriesCategories(xtream: XtreamClient): List<com.dalnorel.androidtv.Category> =
    withContext(Dispatchers.IO) { runCatching { xtream.getSeriesCategories() }.getOrElse { emptyList() } }
