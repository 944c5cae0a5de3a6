/*
 * Returns the client's VOD categories, or an empty list if the call throws.
 */
package com.dalnorel.androidtv

fun fetchVodCategoriesOrEmpty(client: XtreamClient): List<Category> =
    runCatching { client.getVodCategories() }.getOrElse { emptyList() }
