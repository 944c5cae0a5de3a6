package com.dalnorel.androidtv

class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    /**
     * Maps a list index to that item's key; the index must be in range.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
