package com.dalnorel.androidtv

/** Épisode Français TV. */
data class FtvEp(
    val id: String,
    val title: String,
    val subtitle: String,
    val thumb: String,
)
