/*
 * Draws one replay program row for each index. It works out whether the program is past and
 * whether it is focused, and builds remembered focus and play callbacks that share the
 * focusedProgram state. It then passes these to ReplayProgramRow.
 */
package com.dalnorel.androidtv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class ReplayProgramItem(
    private val items: List<ReplayDailyProgram>,
    private val nowSec: Long,
    private val onPlay: (LiveStream, ReplayDailyProgram) -> Unit,
    private val ch: LiveStream,
    private val focusedProgram: MutableState<ReplayDailyProgram?>
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val prog = items[index]
        // A program that ends exactly at nowSec is not past: endSec 100 and nowSec 100 give false.
        val isPast = prog.endSec < nowSec
        // Focus is compared by startSec alone, not by the whole program.
        val isFocused = replayMainScreenFocusedProgram(focusedProgram)?.startSec == prog.startSec
        val focusAction = remember(prog) { FocusProgramAction(prog, focusedProgram) }
        val playAction = remember(isPast, onPlay, ch, prog) { ProgramPlayAction(isPast, onPlay, ch, prog) }
        ReplayProgramRow(
            program = prog,
            isPast = isPast,
            isFocused = isFocused,
            onFocusChange = focusAction,
            onPlay = playAction
        )
    }
}
