/*
 * Maps a grid index to the key lambda's result for that favourite.
 */
package com.dalnorel.androidtv

class FavoritesKeyAt(
    private val key: (com.dalnorel.androidtv.FavoriteEntry) -> Any,
    private val items: List<com.dalnorel.androidtv.FavoriteEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
