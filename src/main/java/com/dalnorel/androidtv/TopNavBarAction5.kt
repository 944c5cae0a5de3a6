package com.dalnorel.androidtv

/**
 * A single shared instance that can be passed wherever a () -> Unit is expected.
 */
internal object TopNavBarAction5 : () -> Unit {
    override fun invoke() { }
}
