/*
 * Draws one focusable channel row for the replay list. It shows the channel icon, loaded through
 * proxiedImageUrl, then the name and, when the channel has an archive, how many days it holds.
 * Clicking calls onSelect, and focus is tracked locally to change the row's colours.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage

/** Chaîne de la liste du replay : logo, nom, profondeur d'archive ; choisie = fond bleu pâle. */
@Composable
fun ReplayChannelItem(channel: LiveStream, xtream: XtreamClient, isSelected: Boolean, onSelect: () -> Unit) {
    // Local focus flag, set by onFocusChanged, drives both the background and the border.
    var focused by remember { mutableStateOf(false) }
    // Background priority: focus gives solid blue, otherwise selection gives the translucent tint,
    // otherwise grey. The white border appears only with focus, so a selected row shows no border
    // until it is focused.
    Row(
        Modifier.fillMaxWidth()
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onSelect)
            .background(when { focused -> Color(0xFF1A8FFF); isSelected -> Color(0x331A8FFF); else -> Color(0x22FFFFFF) }, RoundedCornerShape(10.dp))
            .border(2.dp, if (focused) Color.White else Color.Transparent, RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Fit keeps the whole logo visible inside the 40 dp box; no content description is given.
        AsyncImage(model = xtream.proxiedImageUrl(channel.streamIcon), contentDescription = null,
            contentScale = ContentScale.Fit, modifier = Modifier.size(40.dp))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(channel.name, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Channels with zero archive days show only the name, with no second line.
            if (channel.archiveDays > 0) Text("${channel.archiveDays} jours de replay", color = Color(0xFFCCCCCC), fontSize = 11.sp)
        }
    }
}
