package com.dalnorel.androidtv

/** Load the VOD category list; returns an empty list on failure. */
private suspend fun loadVodCategories(client: XtreamClient): List<Category> =
    try {
        client.vodCategories
    } catch (e: Throwable) {
        // Any Throwable, errors included, gives an empty list, the same result as having no
        // categories.
        emptyList()
    }
