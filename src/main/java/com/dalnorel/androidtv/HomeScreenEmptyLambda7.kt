package com.dalnorel.androidtv

/**
 * No-op callback. Invoking it has no effect.
 */
internal object HomeScreenEmptyLambda7 : () -> Unit {
    override fun invoke() {}
}
