/*
 * Draws one download as a focusable card with a delete chip beside it, turning the polled status
 * and HTTP code into a French status line. The card hands clicks to onPlay only when the status
 * reports completion. In every other state it gets the shared empty lambda, so clicking does
 * nothing.
 */
package com.dalnorel.androidtv

import android.text.format.Formatter
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/** Shared no-op action used by [DownloadEntryRow]. */
private val NoOpAction: () -> Unit = {}

/** One download: title and state (percent, size, HTTP code of a failure); a finished one plays on click, 🗑 deletes it with its file. */
@Composable
fun DownloadEntryRow(entry: DownloadManagerHelper.DownloadEntry, status: DownloadManagerHelper.Status?, httpCode: Int, onPlay: () -> Unit, onDelete: () -> Unit) {
    val ctx = LocalContext.current
    // Set by onFocusChanged below; while true, the card gets its blue tint and white border.
    var focused by remember { mutableStateOf(false) }
    // A missing status shows as zero bytes.
    val size = Formatter.formatShortFileSize(ctx, status?.downloaded ?: 0L)
    // Branch order matters: completion is tested before failure. A status that is neither
    // complete, failed nor running falls back to waiting; for example, a running status at 42
    // reads as 42 % followed by the size.
    val state = when {
        status == null -> "En attente"
        status.isComplete -> "✅ Terminé · $size"
        // An httpCode of zero or below leaves the code out of the text.
        status.isFailed -> if (httpCode > 0) "❌ Échec (HTTP $httpCode)" else "❌ Échec"
        status.statusCode == DownloadManagerHelper.STATUS_RUNNING -> "⏬ ${status.percent} % · $size"
        else -> "En attente"
    }
    Row(Modifier.fillMaxWidth().padding(horizontal = 36.dp, vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the card the width left after the spacer and chip. onFocusChanged sits
        // ahead of clickable so it tracks the focus that clickable adds.
        Column(
            Modifier.weight(1f).onFocusChanged { focused = it.isFocused }
                .clickable(onClick = if (status?.isComplete == true) onPlay else NoOpAction)
                .background(if (focused) Color(0x331A8FFF) else Color(0x14FFFFFF), RoundedCornerShape(10.dp))
                .border(2.dp, if (focused) Color.White else Color.Transparent, RoundedCornerShape(10.dp)).padding(12.dp)
        ) {
            Text(entry.title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(state, color = Color(0xFFAAAAAA), fontSize = 13.sp)
        }
        Spacer(Modifier.width(12.dp))
        TabChip("🗑", false, onDelete)
    }
}
