/*
 * Each invoke returns a new Compose nullable-string state that starts as null.
 */
package com.dalnorel.androidtv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object LiveSelectedCatState : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> = mutableStateOf(null)
}
