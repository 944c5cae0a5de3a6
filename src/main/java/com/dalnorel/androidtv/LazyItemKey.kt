/*
 * Turns a per-item key function into an index-based lookup over a fixed list.
 */
package com.dalnorel.androidtv

private class LazyItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {

    override fun invoke(index: Int) = key(items[index])

}
