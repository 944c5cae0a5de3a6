/*
 * Turns a per-stream key function into an index-based key lookup over items.
 */
package com.dalnorel.androidtv

internal class AdultScreenItemsKey(
    private val keyFn: (LiveStream) -> Any,
    private val items: List<LiveStream>,
) : (Int) -> Any {
    override fun invoke(idx: Int): Any = keyFn(items[idx])
}
