/*
 * Function object that returns a GpProgram's start as a Long.
 */
package com.dalnorel.androidtv

internal object GpProgramStartSelector : (GpProgram) -> Long {
    override fun invoke(program: GpProgram) = program.start
}
