/*
 * Looks up the content type of the item at a list index.
 */
package com.dalnorel.androidtv

class ContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
