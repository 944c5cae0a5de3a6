/*
 * A season's number together with its list of episodes.
 */
package com.dalnorel.androidtv

data class Season(
    val number: Int,
    val episodes: List<Episode>
)
