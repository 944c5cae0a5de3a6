/*
 * Adapts a per-entry content-type lambda to the index-based form a lazy grid expects.
 */
package com.dalnorel.androidtv

class FavoritesContentTypeAt(
    private val contentType: (com.dalnorel.androidtv.FavoriteEntry) -> Any?,
    private val items: List<com.dalnorel.androidtv.FavoriteEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
