package com.dalnorel.androidtv

/**
 * Callback that does nothing when invoked; one shared instance.
 */
private object MovieDetailScreenNoOpOne : () -> Unit { override fun invoke() {} }
