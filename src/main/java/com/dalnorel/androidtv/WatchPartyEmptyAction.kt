/*
 * Reusable no-argument callback whose invocation does nothing at all.
 */
package com.dalnorel.androidtv

internal object WatchPartyEmptyAction : () -> Unit {
    override fun invoke() {}
}
