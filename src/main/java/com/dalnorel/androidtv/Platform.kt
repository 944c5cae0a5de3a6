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
