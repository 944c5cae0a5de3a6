package com.dalnorel.androidtv

/**
 * A failed fetch gives an empty category list rather than propagating.
 */
private fun loadVodCategories(xtream: XtreamClient): List<Category> = runCatching { xtream.getVodCategories() }.getOrElse { emptyList() }
