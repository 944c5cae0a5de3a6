/*
 * Fills a channel list state from the in-memory catalog. If the catalog is empty, it first loads
 * channels from the disk cache and, failing that, from the server.
 */
package com.dalnorel.androidtv

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadChannels(
    ctxForCache: Context,
    xtream: XtreamClient,
    allChannels: MutableState<List<LiveStream>>
) {
    try {
        // A catalog that already has channels skips all loading.
        val hasChannels = InMemoryCatalog.safeChannels.value.isNotEmpty()
        if (!hasChannels) {
            val cachedLive = withContext(Dispatchers.IO) { CatalogCache.readLive(ctxForCache) }
            if (cachedLive != null && cachedLive.channels.isNotEmpty()) {
                withContext(Dispatchers.Default) { InMemoryCatalog.setLive(cachedLive.channels, cachedLive.categories) }
            } else {
                // Channels and categories are fetched one after the other, and a failed call
                // yields an empty list.
                val channels = withContext(Dispatchers.IO) { runCatching { xtream.getLiveStreams() }.getOrElse { emptyList() } }
                val categories = withContext(Dispatchers.IO) { runCatching { xtream.getLiveCategories() }.getOrElse { emptyList() } }
                // With no channels fetched the catalog stays empty, so the next call tries again.
                if (channels.isNotEmpty()) {
                    withContext(Dispatchers.Default) { InMemoryCatalog.setLive(channels, categories) }
                }
            }
        }
        // Reading back from the catalog makes the state match whichever source filled it.
        allChannels.value = InMemoryCatalog.safeChannels.value
    } catch (e: Throwable) {
        // Cancellation is rethrown so the calling coroutine still stops.
        if (e is CancellationException) throw e
        // A failed load leaves the shown channel list unchanged
    }
}
