/*
 * Serializable stream record: id, name and container extension are required, while icon, rating,
 * timestamp and category may be null.
 */
package com.dalnorel.androidtv

import kotlinx.serialization.Serializable

@Serializable
data class VodStream(
    val streamId: Int,
    val name: String,
    val streamIcon: String?,
    val containerExtension: String,
    val rating: Double?,
    val addedTs: Long?,
    val categoryId: String?
)
