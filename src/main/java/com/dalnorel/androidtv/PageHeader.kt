/*
 * Draws a TV page header: the global navigation bar stacked above a 140dp banner. PageHeader
 * passes its route to GlobalNavBar and all other arguments unchanged to the private
 * PageHeaderBody. PageHeaderBody layers a horizontal accent gradient, then a bottom darkening
 * fade, then a row holding an icon orb, the title block and an optional trailing slot. The accent
 * colour tints both the banner gradient and the orb, so changing it recolours them together.
 */
package com.dalnorel.androidtv

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * Callers must give title, subtitle and icon; accent defaults to a fixed blue, and trailing and
 * navRoute default to null.
 */
@Composable
fun PageHeader(
    title: String,
    subtitle: String,
    icon: String,
    accent: Color = Color(0xFF1A8FFF),
    trailing: (@Composable () -> Unit)? = null,
    navRoute: NavRoute? = null   // active route, highlighted in the nav bar
) {
    // The Column stacks the nav bar above the banner, so the header's full height is the nav bar's
    // height plus 140dp.
    Column {
        GlobalNavBar(current = navRoute)
        PageHeaderBody(title, subtitle, icon, accent, trailing)
    }
}

@Composable
private fun PageHeaderBody(
    title: String,
    subtitle: String,
    icon: String,
    accent: Color,
    trailing: (@Composable () -> Unit)?
) {
    // Header background with gradient
    Box(
        Modifier.fillMaxWidth()
            .height(140.dp)
            .background(
                Brush.horizontalGradient(
                    colors = listOf(
                        accent.copy(alpha = 0.2125f),
                        Color(0xFF050505),
                        accent.copy(alpha = 0.05f)
                    ),
                    startX = 0f,
                    endX = 900f
                )
            )
    ) {
        // Darkening fade toward the bottom
        Box(Modifier.fillMaxSize().background(
            Brush.verticalGradient(
                colors = listOf(Color.Transparent, Color(0xCC050505)),
            )
        ))

        // The Row is declared after the fade Box, so it draws on top of both gradients; its 20dp
        // vertical padding leaves 100dp of the 140dp banner for content.
        Row(
            Modifier.fillMaxSize().padding(horizontal = 36.dp, vertical = 20.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Big icon orb
            Box(
                Modifier
                    .size((80 + 6 * 0.85f).dp)
                    .background(accent.copy(alpha = 0.18f), CircleShape)
                    .background(
                        Brush.radialGradient(
                            colors = listOf(accent.copy(alpha = 0.34f), Color.Transparent),
                            radius = 100f
                        ), CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The orb is 80 + 6 × 0.85 = 85.1dp across, and this glyph is 38 + 0.85 × 3 =
                // 40.55sp.
                Text(icon, fontSize = (38 + 0.85f * 3).sp, color = Color.White)
            }

            Spacer(Modifier.width(20.dp))

            // weight(1f) gives this column whatever width the orb, spacers and trailing content
            // leave, so a long title ellipsizes instead of pushing the trailing slot off screen.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    title,
                    color = Color.White,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A blank or whitespace-only subtitle skips both the spacer and the text, so no
                // empty 4dp gap appears under the title.
                if (subtitle.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(subtitle, color = Color(0xFFCCCCCC), fontSize = 13.sp,
                        maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }

            // The 16dp gap is added only when trailing content exists; that content keeps its own
            // size at the row's right end.
            if (trailing != null) {
                Spacer(Modifier.width(16.dp))
                trailing()
            }
        }
    }
}
