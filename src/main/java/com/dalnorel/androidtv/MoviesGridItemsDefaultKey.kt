package com.dalnorel.androidtv

/**
 * A null key for every item leaves the grid's position-based default keys.
 */
private object MoviesGridItemsDefaultKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
