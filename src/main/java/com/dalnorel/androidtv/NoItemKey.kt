/*
 * Key function that returns null for every item, so no item gets a key.
 */
package com.dalnorel.androidtv

object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
