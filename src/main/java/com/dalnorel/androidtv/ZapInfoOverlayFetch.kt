package com.dalnorel.androidtv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Busca o EPG do canal para o overlay de zap-info e guarda no estado, se houver.
 */
internal class ZapInfoOverlayFetch(
    private val xtream: XtreamClient,
    private val streamId: Int,
    private val channelName: String,
    private val epgState: MutableState<EpgLiveCache.Entry?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // If fetch returns null, epgState keeps its previous value instead of being reset.
        EpgLiveCache.fetch(xtream, streamId, channelName)?.let {
            epgState.value = it
        }
    }
}
