/*
 * Each invoke returns a new Compose boolean state starting false, so callers never share one
 * instance.
 */
package com.dalnorel.androidtv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object LiveAsListState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
