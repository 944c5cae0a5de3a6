package com.dalnorel.androidtv

/**
 * No-op for a callback that must be supplied but has nothing to do here.
 */
private object SeriesDetailEmptyAction : Function0<Unit> {
    override fun invoke() {}
}
