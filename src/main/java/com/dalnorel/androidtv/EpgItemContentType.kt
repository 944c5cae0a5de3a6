/*
 * Maps a list index to the content type of the LiveStream at that index.
 */
package com.dalnorel.androidtv

internal class EpgItemContentType(
    private val contentType: (LiveStream) -> Any?,
    private val items: List<LiveStream>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
