/*
 * Turns a per-series content-type lambda into an index-based function over a fixed list.
 */
package com.dalnorel.androidtv

class PlatformDetailContentType(
    private val contentType: (SeriesItem) -> Any?,
    private val items: List<SeriesItem>
) : kotlin.jvm.functions.Function1<Int, Any?> {

    override fun invoke(index: Int) = contentType(items[index])
}
