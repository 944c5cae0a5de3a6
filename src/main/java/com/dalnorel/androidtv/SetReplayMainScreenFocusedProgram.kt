package com.dalnorel.androidtv

import androidx.compose.runtime.MutableState

internal fun setReplayMainScreenFocusedProgram(focusedProgram: MutableState<ReplayDailyProgram?>, program: ReplayDailyProgram) {
    focusedProgram.value = program
}
