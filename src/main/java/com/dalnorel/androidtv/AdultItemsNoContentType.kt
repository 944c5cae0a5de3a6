/*
 * Content-type function that returns null for any item it is given.
 */
package com.dalnorel.androidtv

internal object AdultItemsNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
