package com.dalnorel.androidtv

/** Maps a grid index to the content type of the item at that index. */
class ItemContentTypeMapper(
    val delegate: (Any) -> Any?,
    val list: List<Any>,
) : (Int) -> Any? {
    /**
     * A null from the delegate is returned as is, as NullItemType does for every item.
     */
    override fun invoke(index: Int): Any? = delegate(list[index])
}
