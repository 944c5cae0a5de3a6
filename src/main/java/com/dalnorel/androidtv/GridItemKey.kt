/*
 * Maps a grid index to the key of the stream there.
 */
package com.dalnorel.androidtv

class GridItemKey(
    private val key: (VodStream) -> Any?,
    private val items: List<VodStream>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
