package com.dalnorel.androidtv

private suspend fun loadSeriesCategories(xtream: XtreamClient): List<Category> {

    // Any thrown error yields an empty list instead of propagating.
    return runCatching { xtream.getSeriesCategories() }.getOrElse { emptyList() }

}
