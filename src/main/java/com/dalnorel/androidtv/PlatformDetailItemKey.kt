/*
 * Turns a per-series key lambda into an index-based key function over a list.
 */
package com.dalnorel.androidtv

class PlatformDetailItemKey(
    private val key: (SeriesItem) -> Any,
    private val items: List<SeriesItem>
) : kotlin.jvm.functions.Function1<Int, Any> {

    override fun invoke(index: Int) = key(items[index])
}
