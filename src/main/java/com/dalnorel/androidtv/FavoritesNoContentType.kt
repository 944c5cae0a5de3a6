package com.dalnorel.androidtv

/**
 * Ignores its argument and always returns null.
 */
object FavoritesNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
