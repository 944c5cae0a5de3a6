package com.dalnorel.androidtv

/**
 * Shared callback that does nothing when invoked; one instance serves every use.
 */
private object DetailScreenLayoutNoOp : () -> Unit { override fun invoke() {} }
