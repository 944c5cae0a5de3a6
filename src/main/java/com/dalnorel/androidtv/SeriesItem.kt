/*
 * Holds one series entry as a serializable record; every field except seriesId and name may be
 * null.
 */
package com.dalnorel.androidtv

import kotlinx.serialization.Serializable

@Serializable
data class SeriesItem(
    val seriesId: Int,
    val name: String,
    val cover: String?,
    val rating: Double?,
    val addedTs: Long?,
    val categoryId: String?
)
