/*
 * Supplies a fresh observable Boolean state, starting false, on each invocation.
 */
package com.dalnorel.androidtv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object AdultScreenAsListState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
