/*
 * Function object that returns a program's startSec value.
 */
package com.dalnorel.androidtv

internal object StartSecSelector : (ReplayDailyProgram) -> Long {
    override fun invoke(program: ReplayDailyProgram): Long = program.startSec
}
