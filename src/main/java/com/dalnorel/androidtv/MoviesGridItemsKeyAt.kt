package com.dalnorel.androidtv

/**
 * Maps a grid index to its stream's key; the index must be within items.
 */
private class MoviesGridItemsKeyAt(
    private val key: (VodStream) -> Int?,
    private val items: List<VodStream>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
