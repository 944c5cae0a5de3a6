/*
 * Immutable value describing a channel by stream id, name and optional image URLs.
 */
package com.dalnorel.androidtv

data class GuideChannel(
    val streamId: Int,
    val name: String,
    val logoUrl: String?,
    val snapshotUrl: String?
)
