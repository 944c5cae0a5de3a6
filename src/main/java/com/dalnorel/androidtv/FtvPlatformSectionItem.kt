/*
 * Draws one 16:9 channel tile in a TV lazy grid, taking the channel from channels by index.
 * Per-slug focus state drives a scale animation. Focus changes and clicks go to
 * FtvPlatformSectionFocusListener and FtvPlatformSectionSelect, along with the shared active
 * state. The tile shows the channel logo when one is given, and otherwise its icon and label.
 */
package com.dalnorel.androidtv

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.foundation.lazy.grid.TvLazyGridItemScope
import androidx.tv.material3.Text
import coil.compose.AsyncImage

/** Tuile d'une chaîne FTV dans la grille. */
@Composable
fun TvLazyGridItemScope.FtvPlatformSectionItem(
    index: Int,
    channels: List<FtvChannel>,
    active: MutableState<FtvChannel?>
) {
    // index must lie within channels, or the lookup throws.
    val ch = channels[index]
    // Keyed on the slug, so a slot that starts showing another channel restarts unfocused.
    val focused = remember(ch.slug) { mutableStateOf(false) }
    // Animates toward 1.05 while focused and back to 1 otherwise, which is a 5% enlargement.
    val scale by animateFloatAsState(
        targetValue = if (focused.value) 1.05f else 1f,
        label = "ch"
    )
    // Height follows width at 16:9, so 320 dp wide gives 180 dp tall; scale comes before clip and
    // background, so the rounded white card grows as a whole.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .scale(scale)
            .onFocusChanged(FtvPlatformSectionFocusListener(focused))
            .clickable(onClick = FtvPlatformSectionSelect(ch, active))
            .clip(RoundedCornerShape(18.dp))
            .background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        // A logo URL that is empty or only whitespace falls back to the text layout below.
        if (ch.logo.isNotBlank()) {
            // Le logo « la1ere » remplit la tuile ; les autres sont ajustés avec une marge.
            if (ch.slug == "la1ere") {
                AsyncImage(model = ch.logo, contentDescription = ch.label,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                // A slug such as "la1ere_x" gets the wider 34 dp margin, and every other logo
                // except "la1ere" gets 14 dp.
                val pad = if (ch.slug.startsWith("la1ere_")) 34.dp else 14.dp
                AsyncImage(model = ch.logo, contentDescription = ch.label,
                    modifier = Modifier.fillMaxSize().padding(pad), contentScale = ContentScale.Fit)
            }
        } else {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(text = ch.icon, fontSize = 38.sp)
                Spacer(Modifier.height(6.dp))
                // Black text, because the tile background is always white.
                Text(text = ch.label, color = Color.Black, fontSize = 16.sp,
                    fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
            }
        }
    }
}
