/*
 * Draws one channel of the TV guide as a focusable header line that expands to show a "watch live"
 * pill and the day's programmes. On the first expansion, `loadEpgTimeline` runs on IO unless the
 * shared `epgCache` map already has the channel's `streamId`. The rows are then that list filtered
 * to programmes overlapping [dayStart, dayEnd). Each programme is classed as past, live or
 * upcoming against the clock at composition: live plays the live stream, past replays only when
 * the channel has an archive, and the rest do nothing when clicked. `EpgLine` gives every line the
 * same blue-on-focus look.
 */
package com.dalnorel.androidtv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.runtime.snapshots.SnapshotStateMap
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Chaîne du guide ; dépliée, son direct et ses programmes de la journée [dayStart, dayEnd), chargés une
 * fois dans [epgCache]. Un programme terminé se revoit si la chaîne a une archive, celui en cours lance le direct.
 */
@Composable
fun EpgChannelRow(
    stream: LiveStream,
    xtream: XtreamClient,
    dayStart: Long,
    dayEnd: Long,
    epgCache: SnapshotStateMap<Int, List<EpgProgram>>,
    expanded: Boolean,
    onToggleExpand: () -> Unit,
    onPlayLive: () -> Unit,
    onPlayProgram: (EpgProgram) -> Unit,
) {
    // The effect reruns only when `expanded` changes. The membership check lets collapsing and
    // re-expanding skip another network call once the map holds an entry for this channel.
    LaunchedEffect(expanded) {
        if (expanded && stream.streamId !in epgCache) withContext(Dispatchers.IO) { loadEpgTimeline(epgCache, stream, xtream) }
    }
    // Read once per composition, so a programme moves from live to past only on the next
    // recomposition.
    val now = System.currentTimeMillis() / 1000
    // This is an overlap test, not a containment test: with `dayStart` at midnight, a programme
    // from 23:30 to 00:30 is kept because its end falls after `dayStart`. The result is null when
    // the map has no entry for the channel.
    val programs = epgCache[stream.streamId]?.filter { it.endSec > dayStart && it.startSec < dayEnd }
    Column(Modifier.fillMaxWidth()) {
        EpgLine(onToggleExpand) {
            AsyncImage(model = xtream.proxiedImageUrl(stream.streamIcon), contentDescription = null,
                contentScale = ContentScale.Fit, modifier = Modifier.size(40.dp))
            Spacer(Modifier.width(12.dp))
            Text(stream.name, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            if (stream.tvArchive) Text("↺ Replay", color = Color(0xFFCCCCCC), fontSize = 11.sp)
            Text(if (expanded) "  ▾" else "  ▸", color = Color.White, fontSize = 16.sp)
        }
        if (expanded) Column(Modifier.padding(start = 52.dp, top = 6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            NavPillCompact("▶ Regarder en direct", onClick = onPlayLive)
            when {
                // Null means the map has no list for this channel yet; an empty list is handled
                // separately below.
                programs == null -> Text("Chargement du programme…", color = Color(0xFF888888), fontSize = 13.sp)
                // The map holds programmes for the channel, but none of them overlap the chosen
                // day.
                programs.isEmpty() -> Text("Aucun programme aujourd'hui", color = Color(0xFF888888), fontSize = 13.sp)
                else -> programs.forEach { p ->
                    val past = p.endSec < now
                    // Live means start ≤ now ≤ end. Because past requires `endSec < now`, a
                    // programme ending exactly at `now` still counts as live.
                    val live = !past && p.startSec <= now
                    // Upcoming programmes, and past ones without an archive, stay focusable but
                    // get a click that does nothing.
                    EpgLine({ if (live) onPlayLive() else if (past && stream.tvArchive) onPlayProgram(p) }) {
                        Text(programTimes(p.startSec, p.endSec), color = Color(0xFFCCCCCC), fontSize = 12.sp, modifier = Modifier.width(110.dp))
                        // Greying marks past programmes that cannot be replayed.
                        Text(p.title, color = if (past && !stream.tvArchive) Color(0xFF888888) else Color.White, fontSize = 14.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                        (if (live) "● En direct" else if (past && stream.tvArchive) "▶ Revoir" else null)
                            ?.let { Text(it, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold) }
                    }
                }
            }
        }
    }
}

/** Ligne focusable du guide, bleue au focus. */
@Composable
private fun EpgLine(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    // Focus is held per line and drives both the background and the border. `onFocusChanged` sits
    // before `clickable`, so it sees the focus of the clickable's focus target.
    var focused by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth()
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .background(if (focused) Color(0xFF1A8FFF) else Color(0x22FFFFFF), RoundedCornerShape(10.dp))
            .border(2.dp, if (focused) Color.White else Color.Transparent, RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content
    )
}
