/*
 * Immutable value pairing a title with start and end times in seconds.
 */
package com.dalnorel.androidtv

data class EpgProgram(
    val title: String,
    val startSec: Long,
    val endSec: Long
)
