/*
 * Adapts a per-stream content-type function to the index-based form that lazy grids expect.
 */
package com.dalnorel.androidtv

internal class AdultScreenItemsContentType(
    private val contentType: (LiveStream) -> Any?,
    private val items: List<LiveStream>,
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
