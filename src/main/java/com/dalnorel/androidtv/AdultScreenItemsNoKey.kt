package com.dalnorel.androidtv

/**
 * Returns null for any argument, so every call yields no value.
 */
internal object AdultScreenItemsNoKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
