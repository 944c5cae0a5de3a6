package com.dalnorel.androidtv

/**
 * Ignores its argument and always returns null.
 */
object HistoryNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
