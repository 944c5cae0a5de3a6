package com.dalnorel.androidtv

/**
 * Errors collapse to an empty list, so callers cannot tell failure from none.
 */
private fun loadSeriesCategories(xtream: XtreamClient): List<Category> = runCatching { xtream.getSeriesCategories() }.getOrElse { emptyList() }
