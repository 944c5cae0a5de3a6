package com.dalnorel.androidtv

/**
 * Shared no-op callback, so callers need not allocate a fresh lambda.
 */
private object WatchPartyEmptyAction : () -> Unit {
    override fun invoke() {}
}
