/*
 * A content-type function that returns null for every item.
 */
package com.dalnorel.androidtv

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null

}
