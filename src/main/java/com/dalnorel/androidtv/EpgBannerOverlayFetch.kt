package com.dalnorel.androidtv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Busca o EPG do canal para o banner de live e guarda no estado, se houver.
 */
internal class EpgBannerOverlayFetch(
    private val xtream: XtreamClient,
    private val streamId: Int,
    private val channelName: String,
    private val epgState: MutableState<EpgLiveCache.Entry?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null fetch result leaves epgState as it was, so the entry already shown stays.
        EpgLiveCache.fetch(xtream, streamId, channelName)?.let {
            epgState.value = it
        }
    }
}
