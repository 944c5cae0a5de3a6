package com.dalnorel.androidtv

internal class AdultScreenItemsContentType(
    private val keyFn: (LiveStream) -> Any?,
    private val items: List<LiveStream>,
) : (Int) -> Any? {
    /**
     * Unlike the key lambda, this may return null as the content type.
     */
    override fun invoke(idx: Int): Any? = keyFn(items[idx])
}
