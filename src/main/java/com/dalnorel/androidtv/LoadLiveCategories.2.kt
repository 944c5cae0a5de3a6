package com.dalnorel.androidtv

/**
 * A failed request returns no live categories instead of throwing.
 */
private fun loadLiveCategories(xtream: XtreamClient): List<Category> = runCatching { xtream.getLiveCategories() }.getOrElse { emptyList() }
