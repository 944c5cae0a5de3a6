package com.dalnorel.androidtv

import androidx.compose.runtime.IntState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

/** Bus simple : [bump] incrémente [version] pour signaler un changement des favoris. */
object FavoritesBus {
    private val _version = mutableIntStateOf(0)
    val version: IntState get() = _version
    /**
     * Only the change matters: readers of version recompose, even after Int wraparound.
     */
    fun bump() { _version.intValue++ }
}
