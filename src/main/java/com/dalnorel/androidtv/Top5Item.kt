/*
 * Value record holding an id, name, optional poster, accent colour and a kind that defaults to
 * "movie".
 */
package com.dalnorel.androidtv

import androidx.compose.ui.graphics.Color

data class Top5Item(
    val id: String,
    val name: String,
    val poster: String?,
    val accent: Color,
    val kind: String = "movie",
)
