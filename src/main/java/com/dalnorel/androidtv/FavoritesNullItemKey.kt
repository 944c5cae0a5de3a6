package com.dalnorel.androidtv

/**
 * Ignores its argument and always returns null.
 */
object FavoritesNullItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
