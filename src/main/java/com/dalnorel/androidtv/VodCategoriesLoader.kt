package com.dalnorel.androidtv

import kotlinx.coroutines.CoroutineScope

internal class VodCategoriesLoader(private val client: XtreamClient) {
    /**
     * Any fetch failure returns an empty list, same as no categories.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<Category> = runCatching { client.getVodCategories() }.getOrElse { emptyList() }
}
