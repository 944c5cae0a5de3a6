/*
 * Turns a per-item selector into an index lookup over the given list.
 */
package com.dalnorel.androidtv

internal fun <T> itemSelectorAt(items: List<T>, selector: (T) -> Any?): (Int) -> Any? =
    { index -> selector(items[index]) }
