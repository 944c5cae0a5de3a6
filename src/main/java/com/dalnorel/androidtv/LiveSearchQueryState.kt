/*
 * Each invoke returns a new, separate Compose string state for a search query, never a shared one.
 */
package com.dalnorel.androidtv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object LiveSearchQueryState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
