/*
 * Draws one channel row of the live guide: logo, name (marked when it is the channel now playing)
 * and the current programme title, plus a live snapshot while the row has focus. The programme
 * state starts from `EpgLiveCache.get` and is handed to `GuideChannelRowFetch`, which runs on
 * `Dispatchers.IO` once per `streamId`. An optional `FocusRequester` lets the caller put focus on
 * a particular row.
 */
package com.dalnorel.androidtv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Ligne du guide : logo, nom, programme en cours ; l'aperçu du direct quand elle a le focus. */
@Composable
fun GuideChannelRow(
    ch: GuideChannel,
    isCurrent: Boolean,
    xtream: XtreamClient,
    focusRequester: FocusRequester?,
    onPick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // Keyed on `streamId`, so a recycled row showing another channel starts from that channel's
    // cache entry rather than the old title.
    val epg = remember(ch.streamId) { mutableStateOf(EpgLiveCache.get(ch.streamId)) }
    // The effect restarts only when the channel changes, not on focus or on an `isCurrent` change.
    LaunchedEffect(ch.streamId) { withContext(Dispatchers.IO) { GuideChannelRowFetch(xtream, ch, epg)(this) } }
    Row(
        Modifier.fillMaxWidth()
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onPick)
            .background(if (focused) Color(0xFF1A8FFF) else Color(0x22FFFFFF), RoundedCornerShape(10.dp))
            .border(2.dp, if (focused) Color.White else Color.Transparent, RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AsyncImage(model = ch.logoUrl, contentDescription = null, contentScale = ContentScale.Fit,
            modifier = Modifier.size(44.dp))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // A "▶" prefix marks the channel that `isCurrent` flags.
            Text(if (isCurrent) "▶ ${ch.name}" else ch.name, color = Color.White, fontSize = 14.sp,
                fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // No second line is drawn until the state holds an entry.
            epg.value?.let {
                Text(it.title, color = Color(0xFFCCCCCC), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The snapshot image exists only for the focused row with a URL, so unfocused rows load no
        // snapshot.
        if (focused && ch.snapshotUrl != null) {
            AsyncImage(model = ch.snapshotUrl, contentDescription = null, contentScale = ContentScale.Crop,
                modifier = Modifier.size(width = 112.dp, height = 63.dp))
        }
    }
}
