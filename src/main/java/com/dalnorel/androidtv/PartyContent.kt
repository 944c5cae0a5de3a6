/*
 * Holds one content item: kind, numeric id, title, optional poster, source and extension.
 */
package com.dalnorel.androidtv

data class PartyContent(
    val kind: String,
    val id: Int,
    val title: String,
    val poster: String?,
    val srcUrl: String?,
    val ext: String? = null
)
