package com.dalnorel.androidtv

internal class LiveItemKeyLookup(
    private val key: (LiveStream) -> Any,
    private val items: List<LiveStream>,
) : (Int) -> Any {
    /**
     * Grid index maps to key(items[index]); index must lie within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
