/*
 * Returns the client's series categories, or an empty list if the call throws.
 */
package com.dalnorel.androidtv

fun fetchSeriesCategoriesOrEmpty(client: XtreamClient): List<Category> =
    runCatching { client.getSeriesCategories() }.getOrElse { emptyList() }
