/*
 * A replay program's title and description, with its start and end times in seconds.
 */
package com.dalnorel.androidtv

data class ReplayDailyProgram(
    val title: String,
    val description: String,
    val startSec: Long,
    val endSec: Long,
)
