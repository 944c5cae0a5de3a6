/*
 * Fetches one stream's EPG timeline and caches it under the stream id.
 */
package com.dalnorel.androidtv

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal suspend fun loadEpgTimeline(
    cache: SnapshotStateMap<Int, List<EpgProgram>>,
    ch: LiveStream,
    xtream: XtreamClient
) {
    // A null fetch result is stored as an empty list, so the entry is still written.
    cache[ch.streamId] = fetchEpgTimeline(xtream, ch.streamId) ?: emptyList()
}
