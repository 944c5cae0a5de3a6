/*
 * Immutable value record needing id, title and container; image defaults to null, and the other
 * fields default to blank or zero.
 */
package com.dalnorel.androidtv

data class Episode(val id: String, val title: String, val container: String,
                   val image: String? = null,
                   val plot: String = "",
                   val durationSecs: Int = 0,
                   val airDate: String = "")
