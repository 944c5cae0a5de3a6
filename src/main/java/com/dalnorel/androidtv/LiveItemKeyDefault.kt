package com.dalnorel.androidtv

internal object LiveItemKeyDefault : (LiveStream) -> Any? {
    /**
     * Every item yields null, so no item is distinguished from another.
     */
    override fun invoke(item: LiveStream): Any? = null
}
