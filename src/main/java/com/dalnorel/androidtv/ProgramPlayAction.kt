/*
 * Invoking forwards the channel and program to onPlay only if isPast was true; otherwise it does
 * nothing.
 */
package com.dalnorel.androidtv

internal class ProgramPlayAction(
    private val isPast: Boolean,
    private val onPlay: (LiveStream, ReplayDailyProgram) -> Unit,
    private val ch: LiveStream,
    private val prog: ReplayDailyProgram
) : () -> Unit {
    override fun invoke() {
        if (isPast) onPlay(ch, prog)
    }
}
