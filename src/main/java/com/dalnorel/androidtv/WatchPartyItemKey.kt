/*
 * Turns a per-stream key function into a lookup by list index.
 */
package com.dalnorel.androidtv

private class WatchPartyItemKey(private val key: (VodStream) -> Any?, private val items: List<VodStream>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
