/*
 * Serializable record of id, name, server, user and pass; pin defaults to null.
 */
package com.dalnorel.androidtv

import kotlinx.serialization.Serializable

@Serializable
data class Playlist(
    val id: String,
    val name: String,
    val server: String,
    val user: String,
    val pass: String,
    val pin: String? = null
)
