package com.dalnorel.androidtv

/**
 * Ignores its argument and always returns null.
 */
object HistoryNullItemKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
