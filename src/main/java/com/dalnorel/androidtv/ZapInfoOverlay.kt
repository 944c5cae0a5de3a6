/*
 * Shows a live-now card for a channel at the bottom centre and calls onDismiss after 5 seconds.
 * The card's programme state starts from EpgLiveCache and is handed to ZapInfoOverlayFetch, which
 * runs on the IO dispatcher.
 */
package com.dalnorel.androidtv

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Infos de la chaîne après un zap (nom, logo, programme en cours), fermées d'elles-mêmes après 5 s. */
@Composable
fun ZapInfoOverlay(
    channelName: String,
    logoUrl: String?,
    streamId: Int,
    xc: XtreamClient,
    onDismiss: () -> Unit,
) {
    // Keyed on streamId, so zapping to another channel seeds the state again from the cache for
    // the new id.
    val epg = remember(streamId) { mutableStateOf(EpgLiveCache.get(streamId)) }
    // A new streamId cancels this coroutine, including its child fetch and the pending dismissal,
    // so the 5 s count starts over for the new channel.
    LaunchedEffect(streamId) {
        launch(Dispatchers.IO) { ZapInfoOverlayFetch(xc, streamId, channelName, epg)(this) }
        delay(5_000)
        onDismiss()
    }
    Box(Modifier.fillMaxSize().padding(32.dp)) {
        LiveNowCard(0, channelName, logoUrl, epg.value, Modifier.align(Alignment.BottomCenter))
    }
}
