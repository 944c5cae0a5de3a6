/*
 * Supplies a new observable String state, starting at "films", on every invocation.
 */
package com.dalnorel.androidtv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object AdultScreenTabState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("films")
}
