package com.dalnorel.androidtv

/** Une option affichée dans le menu long-press. */
data class LongPressOption(
    val label: String,
    val action: () -> Unit,
)
