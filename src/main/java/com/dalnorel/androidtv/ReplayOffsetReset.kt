/*
 * Builds a callback that sets the day offset and clears the focused program in one step.
 */
package com.dalnorel.androidtv

internal fun replayOffsetReset(
    offset: Int,
    dayOffset: androidx.compose.runtime.MutableState<Int>,
    focusedProgram: androidx.compose.runtime.MutableState<ReplayDailyProgram?>
): () -> Unit = {
    dayOffset.value = offset
    focusedProgram.value = null
}
