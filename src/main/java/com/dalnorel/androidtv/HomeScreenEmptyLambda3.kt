package com.dalnorel.androidtv

/**
 * No-op callback. Invoking it has no effect.
 */
internal object HomeScreenEmptyLambda3 : () -> Unit {
    override fun invoke() {}
}
