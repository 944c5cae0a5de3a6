/*
 * Draws one day tab for each index from (offset, label) pairs; a tab is selected when its offset
 * matches the current day offset.
 */
package com.dalnorel.androidtv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class ReplayDayTabItem(
    private val items: List<Pair<Int, String>>,
    private val dayOffset: MutableState<Int>,
    private val focusedProgram: MutableState<ReplayDailyProgram?>
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val (offset, label) = items[index]
        val selected = offset == replayMainScreenDayOffset(dayOffset)
        // Keyed on offset, so the callback is rebuilt only when this tab's offset changes.
        val onSelect = remember(offset) { replayOffsetReset(offset, dayOffset, focusedProgram) }
        ReplayDayTab(label = label, selected = selected, onSelect = onSelect)
    }
}
