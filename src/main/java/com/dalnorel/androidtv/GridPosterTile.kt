/*
 * Draws a 2:3 poster card with an optional rating badge and a title under it, scaling up slightly
 * and gaining a white border when focused. Long-press options come from `menu` when it is given.
 * Otherwise they are built once per kind, id and title: none without both kind and id, live
 * options for "live", and movie options for any other kind. `cardActions` receives both the click
 * and those options, so the same card serves for a plain click and for the long-press menu.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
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

/** Affiche de grille ; avec kind et id, un appui long ouvre le menu favoris / historique (ou [menu], s'il est donné). */
@Composable
fun GridPosterTile(
    title: String,
    posterUrl: String?,
    rating: Double? = null,
    onClick: () -> Unit,
    kind: String? = null,
    id: Int? = null,
    ext: String? = null,
    menu: List<LongPressOption>? = null,
) {
    val ctx = LocalContext.current
    var focused by remember { mutableStateOf(false) }
    // The scale animates between 1 and 1.06 as focus changes, so a focused card grows by 6%.
    val scale by animateFloatAsState(if (focused) 1.06f else 1f, label = "poster-tile")
    // A supplied `menu` bypasses the `remember` entirely. The built list is recomputed only when
    // kind, id or title change, not when `posterUrl` or `ext` change on their own.
    val options = menu ?: remember(kind, id, title) {
        when {
            // Both kind and id must be present, or the card has no long-press options.
            kind == null || id == null -> emptyList()
            kind == "live" -> liveTileOptions(ctx, id, title, posterUrl)
            else -> movieTileOptions(ctx, kind, id, title, posterUrl, ext)
        }
    }
    // `scale` comes first in the chain, so the border, the clip and the text all grow with the
    // focus animation.
    Column(Modifier.scale(scale).onFocusChanged { focused = it.isFocused }.cardActions(onClick, options)) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(2f / 3f)
                .background(Color(0xFF111111), RoundedCornerShape(8.dp))
                .border(3.dp, if (focused) Color.White else Color.Transparent, RoundedCornerShape(8.dp))
                .clip(RoundedCornerShape(8.dp))
        ) {
            AsyncImage(
                model = posterUrl, contentDescription = title,
                contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize()
            )
            // A null or zero rating shows no badge. The value is rounded to one decimal (7.46
            // becomes "★ 7.5"), with the decimal separator taken from the default locale.
            if (rating != null && rating > 0) {
                Text(
                    "★ %.1f".format(rating), color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.align(Alignment.TopEnd).padding(6.dp)
                        .background(Color(0xAA000000), RoundedCornerShape(6.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        Text(title, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}
