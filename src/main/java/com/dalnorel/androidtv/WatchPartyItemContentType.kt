/*
 * Maps a list index to the content type of that stream.
 */
package com.dalnorel.androidtv

private class WatchPartyItemContentType(private val contentType: (VodStream) -> Any?, private val items: List<VodStream>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
