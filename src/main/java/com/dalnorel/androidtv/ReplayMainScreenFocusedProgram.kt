package com.dalnorel.androidtv

import androidx.compose.runtime.MutableState

/** Program focused in the replay screen's schedule, or null. */
internal fun replayMainScreenFocusedProgram(focusedProgram: MutableState<ReplayDailyProgram?>): ReplayDailyProgram? =
    focusedProgram.value
