package com.dalnorel.androidtv

/** Programme (émission) Français TV — slug/label/icon. */
data class FtvProgram(
    val slug: String,
    val label: String,
    val icon: String,
)
