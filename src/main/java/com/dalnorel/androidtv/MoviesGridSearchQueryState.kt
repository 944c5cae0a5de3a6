/*
 * Creates Compose state for a search query text.
 */
package com.dalnorel.androidtv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object MoviesGridSearchQueryState : Function0<MutableState<String>> {
    /**
     * Each call yields fresh state that starts empty.
     */
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
