/*
 * Draws one live channel as a focusable row with an optional number, the logo, the name and the
 * current programme title. The programme starts from EpgLiveCache and is then refreshed by
 * liveChannelTileEpgLoad on the IO dispatcher through the shared epg state, while clicks and
 * options go through cardActions.
 */
package com.dalnorel.androidtv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Ligne de liste d'une chaîne live : numéro, logo, nom et programme en cours. */
@Composable
fun LiveChannelListRow(
    name: String,
    poster: String?,
    xtream: XtreamClient,
    channelId: Int,
    number: Int = 0,
    onOpen: () -> Unit,
) {
    val ctx = LocalContext.current
    var focused by remember { mutableStateOf(false) }
    // Starting from the cached programme shows a known title at once. The key on channelId makes a
    // row reused for another channel drop the old value.
    val epg = remember(channelId) { mutableStateOf(EpgLiveCache.get(channelId)) }
    // Hands the state to the loader off the main thread. The effect restarts when channelId
    // changes and is cancelled when the row leaves the composition.
    LaunchedEffect(channelId) { withContext(Dispatchers.IO) { liveChannelTileEpgLoad(xtream, channelId, name, epg) } }
    val options = remember(channelId, name) { liveTileOptions(ctx, channelId, name, poster) }
    Row(
        Modifier.fillMaxWidth()
            .onFocusChanged { focused = it.isFocused }
            .cardActions(onOpen, options)
            .background(if (focused) Color(0xFF1A8FFF) else Color(0x22FFFFFF), RoundedCornerShape(10.dp))
            .border(2.dp, if (focused) Color.White else Color.Transparent, RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 44dp number column appears only for a positive number, so the default 0 hides it.
        if (number > 0) {
            Text("$number", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Black,
                modifier = Modifier.width(44.dp))
        }
        AsyncImage(model = poster, contentDescription = null, contentScale = ContentScale.Fit,
            modifier = Modifier.size(48.dp))
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text the width left after the number and logo, so a long name ends
        // in an ellipsis instead of widening the row.
        Column(Modifier.weight(1f)) {
            Text(name, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The second line appears only once a programme is known.
            epg.value?.let {
                Text(it.title, color = Color(0xFFCCCCCC), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
