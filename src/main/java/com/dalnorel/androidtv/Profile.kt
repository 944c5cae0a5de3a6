/*
 * Serializable record; isAdult defaults to false and avatarUrl to null when absent.
 */
package com.dalnorel.androidtv

import kotlinx.serialization.Serializable

@Serializable
data class Profile(
    val id: String,
    val name: String,
    val isAdult: Boolean = false,
    val avatarUrl: String? = null
)
