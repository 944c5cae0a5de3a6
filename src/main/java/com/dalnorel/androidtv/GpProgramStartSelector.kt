package com.dalnorel.androidtv

/**
 * Key that orders or compares programs by their start value.
 */
internal object GpProgramStartSelector : (GpProgram) -> Long {
    override fun invoke(it: GpProgram) = it.start
}
