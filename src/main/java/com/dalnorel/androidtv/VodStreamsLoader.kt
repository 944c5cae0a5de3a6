package com.dalnorel.androidtv

import kotlinx.coroutines.CoroutineScope

internal class VodStreamsLoader(private val client: XtreamClient) {
    /**
     * Any fetch failure returns an empty list, same as no streams.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<VodStream> = runCatching { client.getVodStreams() }.getOrElse { emptyList() }
}
