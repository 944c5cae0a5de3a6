package com.dalnorel.androidtv

/** Vidéo Français TV ; [source] vaut "" par défaut. */
data class FtvVid(
    val id: String,
    val title: String,
    val program: String,
    val categorie: String,
    val thumb: String,
    val duration: Int,
    val source: String = "",
)
