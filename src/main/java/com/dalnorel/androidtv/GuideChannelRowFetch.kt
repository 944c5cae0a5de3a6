package com.dalnorel.androidtv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Busca o EPG do canal da linha do guia e guarda no estado, se houver.
 */
internal class GuideChannelRowFetch(
    private val xtream: XtreamClient,
    private val channel: GuideChannel,
    private val epgState: MutableState<EpgLiveCache.Entry?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null result never clears epgState, so the row keeps any earlier entry.
        EpgLiveCache.fetch(xtream, channel.streamId, channel.name)?.let {
            epgState.value = it
        }
    }
}
