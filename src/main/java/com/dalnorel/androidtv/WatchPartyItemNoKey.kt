/*
 * Key function that returns null for every item, whatever it receives.
 */
package com.dalnorel.androidtv

private object WatchPartyItemNoKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
