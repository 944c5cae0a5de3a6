/*
 * Draws one live channel as a 16:9 card. A stream snapshot fills the frame, the logo sits over its
 * top-left corner and an optional number badge sits at top-right, with the name and current
 * programme below. Focus scales the whole card to 1.05 and shows a white border. The programme
 * title starts from EpgLiveCache and is refreshed on the IO dispatcher by liveChannelTileEpgLoad
 * through the shared epg state.
 */
package com.dalnorel.androidtv

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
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

/** Tuile de chaîne live : aperçu du flux, logo, numéro, nom et programme en cours. */
@Composable
fun LiveChannelTile(
    name: String,
    logoUrl: String?,
    snapshotUrl: String?,
    xtream: XtreamClient,
    id: Int,
    number: Int = 0,
    onClick: () -> Unit,
) {
    val ctx = LocalContext.current
    var focused by remember { mutableStateOf(false) }
    // Animates between 1 and 1.05 instead of jumping when focus changes.
    val scale by animateFloatAsState(if (focused) 1.05f else 1f, label = "live-tile")
    // Keyed on id, so a tile reused for another channel starts from that channel's cached title.
    val epg = remember(id) { mutableStateOf(EpgLiveCache.get(id)) }
    LaunchedEffect(id) { withContext(Dispatchers.IO) { liveChannelTileEpgLoad(xtream, id, name, epg) } }
    val options = remember(id, name) { liveTileOptions(ctx, id, name, logoUrl) }
    // scale comes first in the chain, so the focused zoom enlarges the picture and both text lines
    // together.
    Column(Modifier.scale(scale).onFocusChanged { focused = it.isFocused }.cardActions(onClick, options)) {
        // clip comes after background and border, so it trims the images inside to the same
        // rounded corners the background and border draw.
        Box(
            Modifier.fillMaxWidth().aspectRatio(16f / 9f)
                .background(Color(0xFF111111), RoundedCornerShape(10.dp))
                .border(3.dp, if (focused) Color.White else Color.Transparent, RoundedCornerShape(10.dp))
                .clip(RoundedCornerShape(10.dp))
        ) {
            // Drawn first so the logo and badge sit on top of it. Crop fills the 16:9 frame and
            // cuts off any overflow.
            AsyncImage(model = snapshotUrl, contentDescription = name,
                contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            AsyncImage(model = logoUrl, contentDescription = null, contentScale = ContentScale.Fit,
                modifier = Modifier.align(Alignment.TopStart).padding(8.dp).size(40.dp))
            // A badge is shown only for positive numbers, so the default 0 shows none.
            if (number > 0) {
                Text("$number", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Black,
                    modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)
                        .background(Color(0xAA000000), RoundedCornerShape(6.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp))
            }
        }
        Spacer(Modifier.height(4.dp))
        Text(name, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The programme line appears only once a title is known.
        epg.value?.let {
            Text(it.title, color = Color(0xFFAAAAAA), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
