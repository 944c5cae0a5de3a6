package com.dalnorel.androidtv

import androidx.compose.ui.graphics.Color

/**
 * Entries are non-replay unless isReplay is set.
 */
data class Platform(
    val id: String,
    val name: String,
    val logo: String,
    val bg: Color,
    val keywords: List<String>,
    val isReplay: Boolean = false,
)

/** The streaming platforms of the home screen's row; the home screen issue fills it. */
val PLATFORMS: List<Platform> = emptyList()

val REPLAY_PLATFORMS: List<Platform> get() = PLATFORMS.filter { it.isReplay }
