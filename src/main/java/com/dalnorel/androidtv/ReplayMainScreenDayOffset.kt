package com.dalnorel.androidtv

import androidx.compose.runtime.MutableState

/** Day offset selected in the replay screen (0 = today). */
internal fun replayMainScreenDayOffset(dayOffset: MutableState<Int>): Int = dayOffset.value
