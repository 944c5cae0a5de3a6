/*
 * Callback that, when invoked, passes its program and the shared focus state to
 * setReplayMainScreenFocusedProgram.
 */
package com.dalnorel.androidtv

import androidx.compose.runtime.MutableState

internal class FocusProgramAction(
    private val prog: ReplayDailyProgram,
    private val focusedProgram: MutableState<ReplayDailyProgram?>
) : () -> Unit {
    override fun invoke() {
        setReplayMainScreenFocusedProgram(focusedProgram, prog)
    }
}
