/*
 * Holds one live stream's ID, name, optional icon, guide and category references, and archive
 * settings as a serializable value.
 */
package com.dalnorel.androidtv

import kotlinx.serialization.Serializable

/**
 * When decoding, absent archive fields default to no archive and zero days.
 */
@Serializable
data class LiveStream(
    val streamId: Int,
    val name: String,
    val streamIcon: String?, // nullable
    val epgChannelId: String?, // nullable
    val categoryId: String?, // nullable
    val tvArchive: Boolean = false,
    val archiveDays: Int = 0
)
