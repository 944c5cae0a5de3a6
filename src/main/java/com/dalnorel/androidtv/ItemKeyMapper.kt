package com.dalnorel.androidtv

/** Maps a grid index to the key of the item at that index. */
class ItemKeyMapper(
    val delegate: (Any) -> Any,
    val list: List<Any>,
) : (Int) -> Any {
    /**
     * The index must lie within the list, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = delegate(list[index])
}
