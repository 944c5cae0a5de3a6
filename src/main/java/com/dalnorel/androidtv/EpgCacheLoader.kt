/*
 * Fetches a channel's simple EPG and stores it in the snapshot cache under its stream id.
 */
package com.dalnorel.androidtv

internal fun cacheSimpleEpg(
    epgCache: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, List<ReplayDailyProgram>>,
    channel: LiveStream,
    xtream: XtreamClient
) {
    epgCache[channel.streamId] = fetchSimpleEpg(xtream, channel.streamId)
}
