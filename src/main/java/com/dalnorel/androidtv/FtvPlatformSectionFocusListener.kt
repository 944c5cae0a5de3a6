/*
 * Mirrors each focus change into a shared boolean state, so readers of that state see whether this
 * target currently has focus.
 */
package com.dalnorel.androidtv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class FtvPlatformSectionFocusListener(
    private val focused: MutableState<Boolean>
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        focused.value = state.isFocused
    }
}
