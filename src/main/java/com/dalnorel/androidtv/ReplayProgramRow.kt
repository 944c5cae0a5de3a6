package com.dalnorel.androidtv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/** Programme du jour : horaires, titre ; seul un programme terminé se revoit. */
@Composable
fun ReplayProgramRow(
    program: ReplayDailyProgram,
    isPast: Boolean,
    isFocused: Boolean,
    onFocusChange: () -> Unit,
    onPlay: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth()
            .onFocusChanged { if (it.isFocused) onFocusChange() }
            .clickable(onClick = onPlay)
            .background(if (isFocused) Color(0xFF1A8FFF) else Color(0x22FFFFFF), RoundedCornerShape(10.dp))
            .border(2.dp, if (isFocused) Color.White else Color.Transparent, RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(programTimes(program.startSec, program.endSec), color = Color(0xFFCCCCCC), fontSize = 12.sp, modifier = Modifier.width(110.dp))
        Text(program.title, color = if (isPast) Color.White else Color(0xFF888888), fontSize = 14.sp, fontWeight = FontWeight.Bold,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        if (isPast) Text("▶ Revoir", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** "20:30 – 21:15", à l'heure locale (ou de [zone]). */
internal fun programTimes(startSec: Long, endSec: Long, zone: java.util.TimeZone = java.util.TimeZone.getDefault()): String {
    val hm = java.text.SimpleDateFormat("HH:mm", java.util.Locale.FRANCE).apply { timeZone = zone }
    return "${hm.format(startSec * 1000)} – ${hm.format(endSec * 1000)}"
}
