/*
 * Keys a favourite by kind and id: live entry 5 gives "live-5".
 */
package com.dalnorel.androidtv

object FavoritesKeySelector : (com.dalnorel.androidtv.FavoriteEntry) -> Any {
    override fun invoke(e: FavoriteEntry): Any = "${e.kind}-${e.id}"
}
