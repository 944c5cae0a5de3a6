package com.dalnorel.androidtv

/** Chaîne Français TV. */
data class FtvChannel(
    val slug: String,
    val label: String,
    val icon: String,
    val hero: String,
    val logo: String,
)
