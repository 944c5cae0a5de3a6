/*
 * Lists channels that have a replay archive, the day tabs for the chosen channel and that day's
 * past programmes, and plays a chosen programme as timeshift. Channels load once on an IO thread
 * into shared state holders. Each channel's programme guide is fetched on first selection and kept
 * in an in-memory map keyed by stream id. The day filter, tabs and summary panel are derived from
 * that state on each recomposition. Picking a programme calls onPlay, which the activity routes to
 * playTimeshift to start PlayerActivity.
 */
package com.dalnorel.androidtv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Replay : les chaînes avec archive, leurs jours passés et les programmes à revoir (extra stream_id : chaîne choisie). */
class ReplayActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeFullscreen(this)
        // Returns before setContent when makeXtreamOrRedirect yields null.
        val xtream = makeXtreamOrRedirect(this) ?: return
        // -1 when the extra is absent.
        val preselect = intent.getIntExtra("stream_id", -1)
        setContent {
            MaterialTheme {
                ReplayMainScreen(xtream, preselect) { ch, p -> playTimeshift(this, xtream, ch, p.title, p.startSec, p.endSec) }
            }
        }
    }
}

@Composable
fun ReplayMainScreen(xtream: XtreamClient, preselectChannelId: Int, onPlay: (LiveStream, ReplayDailyProgram) -> Unit) {
    val allChannels = remember { mutableStateOf(emptyList<LiveStream>()) }
    val selectedChannel = remember { mutableStateOf<LiveStream?>(null) }
    val loading = remember { mutableStateOf(true) }
    val dayOffset = remember { mutableStateOf(0) }
    val focusedProgram = remember { mutableStateOf<ReplayDailyProgram?>(null) }
    val epgCache = remember { mutableStateMapOf<Int, List<ReplayDailyProgram>>() }
    LaunchedEffect(Unit) {
        // Runs once; loadReplayChannels receives the state holders and the preselected id.
        withContext(Dispatchers.IO) { loadReplayChannels(xtream, preselectChannelId, allChannels, selectedChannel, loading) }
    }
    // Read once per recomposition, so the effect key and the layout below use the same channel.
    val ch = selectedChannel.value
    // Keyed on the stream id: a channel already in epgCache is not fetched again when it is
    // selected a second time.
    LaunchedEffect(ch?.streamId) {
        if (ch != null && ch.streamId !in epgCache) withContext(Dispatchers.IO) { cacheSimpleEpg(epgCache, ch, xtream) }
    }

    Column(Modifier.fillMaxSize().background(Color(0xFF050505))) {
        PageHeader("Replay", "Revoyez les programmes des derniers jours, chaîne par chaîne.", "↺", navRoute = NavRoute.REPLAY)
        val channels = allChannels.value
        // If loading has finished and no channel is selected, the no-replay message replaces the
        // whole list.
        if (loading.value || ch == null) {
            Text(if (loading.value) "Chargement des chaînes…" else "Aucune chaîne avec replay", color = Color(0xFFCCCCCC),
                fontSize = 14.sp, modifier = Modifier.padding(36.dp))
        } else {
            // Local midnight of today minus the day offset; for example, offset 1 gives yesterday
            // at 00:00.
            val day = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
                add(Calendar.DAY_OF_MONTH, -replayMainScreenDayOffset(dayOffset))
            }
            val dayStart = day.timeInMillis / 1000
            // The calendar now holds the next midnight, the exclusive end of the day window.
            day.add(Calendar.DAY_OF_MONTH, 1)
            // Keeps programmes starting in [dayStart, next midnight). Null means the channel's
            // guide is not cached yet, and empty means nothing aired that day.
            val programs = epgCache[ch.streamId]?.filter { it.startSec >= dayStart && it.startSec < day.timeInMillis / 1000 }
            // The range is inclusive: archiveDays = 3 gives four tabs, from today back to three
            // days ago.
            val days = (0..ch.archiveDays).map { it to dayLabel(it) }
            // The summary only shows a programme that is in the current day's list, so changing
            // the day or channel hides a stale one.
            val focused = replayMainScreenFocusedProgram(focusedProgram)?.takeIf { programs?.contains(it) == true }
            Row(Modifier.fillMaxSize().padding(horizontal = 36.dp, vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // Channel rows are keyed by replayStreamIdKey, so item state follows the channel
                // rather than its position.
                LazyColumn(Modifier.width(260.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(channels.size, key = { replayStreamIdKey(channels[it]) }, contentType = replayNoContentType,
                        itemContent = replayItemContent(channels, xtream, selectedChannel, dayOffset))
                }
                Column(Modifier.weight(1f)) {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each tab is built by ReplayDayTabItem from the labels and the shared
                        // day-offset and focused-programme state.
                        items(days.size) { ReplayDayTabItem(days, dayOffset, focusedProgram)(this, it) }
                    }
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            if (programs.isNullOrEmpty()) item {
                                Text(if (programs == null) "Chargement du programme…" else "Aucun programme ce jour-là",
                                    color = Color(0xFF888888), fontSize = 13.sp)
                            } else items(programs.size, key = { StartSecSelector(programs[it]) }) {
                                // The current time is read on each item composition, in seconds
                                // like the programme times.
                                ReplayProgramItem(programs, System.currentTimeMillis() / 1000, onPlay, ch, focusedProgram)(this, it)
                            }
                        }
                        Column(Modifier.width(260.dp).background(Color(0x22FFFFFF), RoundedCornerShape(10.dp)).padding(16.dp)) {
                            if (focused == null) Text("Choisissez un programme pour voir son résumé.", color = Color(0xFF888888), fontSize = 13.sp)
                            else {
                                Text(focused.title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                                Text("${ch.name} · ${programTimes(focused.startSec, focused.endSec)}", color = Color(0xFF1A8FFF), fontSize = 12.sp)
                                Spacer(Modifier.height(8.dp))
                                Text(focused.description.ifBlank { "Pas de résumé." }, color = Color(0xFFCCCCCC), fontSize = 13.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Onglet d'un jour : 0 = aujourd'hui, 1 = hier, puis "Lun. 12 mai". */
internal fun dayLabel(offset: Int, zone: java.util.TimeZone = java.util.TimeZone.getDefault()): String = when (offset) {
    // Offsets of 2 and more count back from the current moment in zone. The calendar and the
    // formatter both use that zone, so the day and its name agree. The first letter is then
    // upper-cased.
    0 -> "Aujourd'hui"
    1 -> "Hier"
    else -> SimpleDateFormat("EEE d MMM", Locale.FRENCH).apply { timeZone = zone }.format(Calendar.getInstance(zone).apply { add(Calendar.DAY_OF_MONTH, -offset) }.time)
        .replaceFirstChar { it.uppercase() }
}

/** Lit un programme passé de [ch] en différé (timeshift du panel), pour sa durée. */
internal fun playTimeshift(ctx: Context, xtream: XtreamClient, ch: LiveStream, title: String, startSec: Long, endSec: Long) {
    ctx.startActivity(Intent(ctx, PlayerActivity::class.java).apply {
        // Duration is in whole minutes, truncated: a 5400 s slot gives 90, and a 90-second slot
        // gives 1.
        putExtra("url", xtream.timeshiftUrl(ch.streamId, ((endSec - startSec) / 60).toInt(), startSec))
        putExtra("title", "${ch.name} · $title")
        putExtra("poster", xtream.proxiedImageUrl(ch.streamIcon))
    })
}
