package com.dalnorel.androidtv

class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Turns the layout's index into the key of the item there.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
