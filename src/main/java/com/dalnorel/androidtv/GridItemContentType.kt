/*
 * Maps a grid index to the content type of the stream at that index.
 */
package com.dalnorel.androidtv

class GridItemContentType(
    private val contentType: (VodStream) -> Any?,
    private val items: List<VodStream>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
