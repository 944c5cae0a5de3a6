/*
 * Focus callback that copies whether the element is focused into the given MutableState.
 */
package com.dalnorel.androidtv

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class GpReplayFocusListener(
    private val focused: MutableState<Boolean>
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        focused.value = state.isFocused
    }
}
