package com.dalnorel.androidtv

/**
 * A second callback that does nothing, kept separate from the first.
 */
private object MovieDetailScreenNoOpTwo : () -> Unit { override fun invoke() {} }
