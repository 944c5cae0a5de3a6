/*
 * Draws the given text as a bold, rounded, dark-backed label in the bottom-right corner of the
 * full area. It sits 24 dp in from the right and 96 dp up from the bottom, and nothing is drawn
 * when visible is false.
 */
package com.dalnorel.androidtv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/** Position / durée du film, au-dessus de la barre de progression tant que le contrôleur est affiché. */
@Composable
fun VodDurationOverlay(visible: Boolean, text: String) {
    // Returning early takes the label out of composition entirely rather than leaving an empty
    // box.
    if (!visible) return
    Box(Modifier.fillMaxSize().padding(end = 24.dp, bottom = 96.dp)) {
        Text(text, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.align(Alignment.BottomEnd)
                .background(Color(0xCC050505), RoundedCornerShape(999.dp))
                .padding(horizontal = 14.dp, vertical = 6.dp))
    }
}
