package com.dalnorel.androidtv

/**
 * Returns null for any argument, so every call yields no value.
 */
internal object AdultScreenItemsNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
