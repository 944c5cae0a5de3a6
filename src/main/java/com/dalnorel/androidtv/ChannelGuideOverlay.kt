package com.dalnorel.androidtv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/** Guide des chaînes du bouquet, à gauche du lecteur ; le focus part de la chaîne en cours. */
@Composable
fun ChannelGuideOverlay(
    channels: List<GuideChannel>,
    initialIdx: Int,
    xc: XtreamClient,
    onSelect: (Int) -> Unit,
    onClose: () -> Unit,
) {
    val currentRequester = remember { FocusRequester() }
    val listState = rememberLazyListState((initialIdx - 2).coerceAtLeast(0))
    val itemContent = remember(channels, initialIdx) {
        ChannelGuideItemContent(channels, channels, initialIdx, xc, currentRequester, onSelect)
    }
    // After the first frame, once the list has laid out the current row.
    LaunchedEffect(Unit) { withFrameNanos { }; runCatching { currentRequester.requestFocus() } }
    Box(Modifier.fillMaxSize().onPreviewKeyEvent {
        val closes = it.key == Key.Back || it.key == Key.Guide
        if (closes && it.type == KeyEventType.KeyDown) onClose()
        closes
    }) {
        Column(Modifier.fillMaxHeight().width(460.dp).background(Color(0xE6050505)).padding(20.dp)) {
            Text("Guide des chaînes", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black,
                modifier = Modifier.padding(bottom = 12.dp))
            LazyColumn(state = listState, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(
                    count = channels.size,
                    key = ChannelGuideItemKey(ChannelGuideStreamIdSelector, channels),
                    contentType = ChannelGuideContentType(ChannelGuideNoContentType, channels),
                ) { i -> itemContent(this, i) }
            }
        }
    }
}
