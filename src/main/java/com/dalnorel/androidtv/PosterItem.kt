/*
 * Unserialized holder whose poster and rating may be null; kind defaults to "movie".
 */
package com.dalnorel.androidtv

data class PosterItem(
    val id: String,
    val name: String,
    val poster: String?,
    val rating: Double?,
    val kind: String = "movie"
)
