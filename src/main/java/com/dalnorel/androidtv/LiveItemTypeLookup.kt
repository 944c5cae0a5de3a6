package com.dalnorel.androidtv

internal class LiveItemTypeLookup(
    private val contentType: (LiveStream) -> Any?,
    private val items: List<LiveStream>,
) : (Int) -> Any? {
    /**
     * Index is resolved against items; a null content type passes through.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
