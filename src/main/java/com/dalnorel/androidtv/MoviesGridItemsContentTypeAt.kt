package com.dalnorel.androidtv

/**
 * Maps a grid index to its stream's content type; the index must be within items.
 */
private class MoviesGridItemsContentTypeAt(
    private val contentType: (VodStream) -> Int?,
    private val items: List<VodStream>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
