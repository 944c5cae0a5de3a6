/*
 * Maps a list index to the key of the LiveStream at that index.
 */
package com.dalnorel.androidtv

internal class EpgItemKey(
    private val key: (LiveStream) -> Any,
    private val items: List<LiveStream>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
