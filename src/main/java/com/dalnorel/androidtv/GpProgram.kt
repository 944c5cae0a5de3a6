/*
 * Immutable value holding one programme's title, start, end, recorded flag and pct.
 */
package com.dalnorel.androidtv

data class GpProgram(
    val title: String,
    val start: Long,
    val end: Long,
    val recorded: Boolean,
    val pct: Int
)
