/*
 * Draws the rounded, full-width "Charger plus" button and calls onClick when it is clicked; while
 * the button has focus, its fill turns blue and a white 2 dp border appears.
 */
package com.dalnorel.androidtv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/** Full-width button under a paged grid: shows the next page. */
@Composable
fun LoadMoreRow(onClick: () -> Unit) {
    // Only onFocusChanged below sets this flag, and the background and border read it, so a focus
    // change recomposes the button with the other look.
    var focused by remember { mutableStateOf(false) }
    // onFocusChanged comes before clickable so that it observes the focus target that clickable
    // adds; when unfocused, the border is 0 dp and draws nothing.
    Box(
        Modifier.fillMaxWidth().onFocusChanged { focused = it.isFocused }.clickable(onClick = onClick)
            .background(if (focused) Color(0xFF1A8FFF) else Color(0x22FFFFFF), RoundedCornerShape(12.dp))
            .border(if (focused) 2.dp else 0.dp, Color.White, RoundedCornerShape(12.dp))
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        Text("Charger plus", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}
