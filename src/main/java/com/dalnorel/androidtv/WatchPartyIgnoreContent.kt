/*
 * Reusable content callback that accepts any PartyContent and discards it.
 */
package com.dalnorel.androidtv

internal object WatchPartyIgnoreContent : (PartyContent) -> Unit {
    override fun invoke(content: PartyContent) {}
}
