package com.dalnorel.androidtv

import kotlinx.coroutines.CoroutineScope

internal class SeriesCategoriesLoader(private val client: XtreamClient) {
    /**
     * Any fetch failure returns an empty list, same as no categories.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<Category> = runCatching { client.getSeriesCategories() }.getOrElse { emptyList() }
}
