/*
 * Turns an item-based key function into an index-based one; indexes outside the list throw.
 */
package com.dalnorel.androidtv

internal class FtvGridItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
