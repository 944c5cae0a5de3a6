package com.dalnorel.androidtv

import kotlinx.serialization.Serializable

/**
 * A single playback history record.
 *
 * @param positionMs last-known playback position
 * @param durationMs  total runtime, defaults to 0
 * @param ts           timestamp of the entry
 */
@Serializable
data class HistoryEntry(
    val kind: String,
    val id: Int,
    val title: String,
    val poster: String?,
    val ext: String?,
    val ts: Long,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val snapshotUrl: String? = null
)
