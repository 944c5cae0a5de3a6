package com.dalnorel.androidtv

/** Default content type: every item maps to null. */
object NullItemType : (Any?) -> Any? {
    /**
     * Returning null for every item puts all items under one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
