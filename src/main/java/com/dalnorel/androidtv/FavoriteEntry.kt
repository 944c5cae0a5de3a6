package com.dalnorel.androidtv

import kotlinx.serialization.Serializable

/** Entrée favorite, sérialisable. */
@Serializable
data class FavoriteEntry(
    val kind: String,
    val id: Int,
    val title: String,
    val poster: String?,
    val ext: String?,
)
