/*
 * PlatformDetailActivity looks up the platform named by the platformId extra and picks one of
 * three screens: PlatformDetailScreen for non-replay platforms, GpReplaySection for the "gp"
 * replay and FtvSection for any other replay. FtvSection loads the channel list once, then reloads
 * videos each time a channel is chosen. A single grid shows either channels or videos grouped
 * under category headers, and Back returns from videos to channels. GpReplaySection loads the
 * recorder status once and the chosen day's programs on each day change, listing them by start
 * time.
 */
package com.dalnorel.androidtv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.foundation.lazy.grid.TvGridCells
import androidx.tv.foundation.lazy.grid.TvGridItemSpan
import androidx.tv.foundation.lazy.grid.TvLazyVerticalGrid
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject

/** Page d'une plateforme (extra platformId) : ses films et séries, ou pour un replay la section France.tv ou GP. */
class PlatformDetailActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeFullscreen(this)
        val xtream = makeXtreamOrRedirect(this) ?: return
        // An unknown or missing platformId closes the activity before any content is set.
        val platform = PLATFORMS.firstOrNull { it.id == intent.getStringExtra("platformId") } ?: return finish()
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize().background(Color(0xFF050505))) {
                    when {
                        // The replay check comes first, so only replay platforms reach the id
                        // test; any replay other than "gp" gets the France.tv section.
                        !platform.isReplay -> PlatformDetailScreen(xtream, platform,
                            onClickMovie = { MovieDetailOpener(this, it, xtream)() }, onClickSeries = { SeriesDetailOpener(this, it, xtream)() })
                        platform.id == "gp" -> GpReplaySection(platform)
                        else -> FtvSection(platform)
                    }
                }
            }
        }
    }
}

/** France.tv : la grille des chaînes, puis les vidéos de la chaîne choisie par catégorie (Retour revient aux chaînes). */
@Composable
fun FtvSection(platform: Platform) {
    val ctx = LocalContext.current
    // One OkHttpClient for the life of this composition, shared by the channel and video loads.
    val http = remember { OkHttpClient() }
    val channels = remember { mutableStateOf(emptyList<FtvChannel>()) }
    val active = remember { mutableStateOf<FtvChannel?>(null) }
    val videos = remember { mutableStateOf(emptyList<FtvVid>()) }
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { loadFtvChannels(http, channels) } }
    val ch = active.value
    // Runs again for each channel change, Back included. Videos are cleared first, so the old
    // channel's list never shows under the new header.
    LaunchedEffect(ch) {
        videos.value = emptyList()
        if (ch != null) withContext(Dispatchers.IO) { loadFtvVideos(http, ch, videos) }
    }
    // Enabled only while a channel is open; with no channel open, Back takes its default path.
    BackHandler(ch != null) { active.value = null }
    // Channels, or a category header (String) followed by its videos.
    val cells: List<Any> = if (ch == null) channels.value else videos.value.groupBy { it.categorie }.flatMap { (c, vs) -> listOf(c) + vs }
    Column(Modifier.fillMaxSize()) {
        PageHeader(ch?.label ?: platform.name, if (ch == null) "Le replay des chaînes France Télévisions." else "Les dernières vidéos de la chaîne.",
            "▶", accent = platform.bg)
        // cells is empty both before the channels arrive and while a chosen channel's videos load,
        // so both states show the loading text.
        if (cells.isEmpty()) Text("Chargement…", color = Color(0xFFAAAAAA), fontSize = 14.sp, modifier = Modifier.padding(36.dp))
        else TvLazyVerticalGrid(
            columns = TvGridCells.Adaptive(220.dp),
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Keys are a channel's slug key, a video's id, or "# " plus the header name. Headers
            // span the full line, and other cells take one column. Categories follow groupBy's
            // first-seen order, so categories A, B, A give [A, v1, v3, B, v2]. A channel cell
            // passes its index into channels.value, which lines up because channel cells exist
            // only when cells is that same list.
            items(
                count = cells.size,
                key = FtvGridItemKey({ if (it is FtvChannel) FtvChannelSlugKey(it) else if (it is FtvVid) it.id else "# $it" }, cells),
                span = FtvGridSpan({ scope, cell -> TvGridItemSpan(if (cell is String) scope.maxLineSpan else 1) }, cells),
                contentType = FtvGridContentType(FtvGridNoContentType, cells),
            ) { i ->
                when (val cell = cells[i]) {
                    is FtvChannel -> FtvPlatformSectionItem(i, channels.value, active)
                    is FtvVid -> FtvVideoTile(cell) { playFtvVideo(ctx, cell) }
                    else -> Text("$cell", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

@Composable
private fun FtvVideoTile(v: FtvVid, onClick: () -> Unit) {
    val focused = remember { mutableStateOf(false) }
    // The listener receives the focused state that the border below reads.
    Column(Modifier.onFocusChanged(FtvPlatformSectionFocusListener(focused)).clickable(onClick = onClick)) {
        AsyncImage(model = v.thumb, contentDescription = null, contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(10.dp))
                .border(3.dp, if (focused.value) Color.White else Color.Transparent, RoundedCornerShape(10.dp)))
        Text(v.title, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Integer division truncates: a duration of 125 gives "2 min".
        Text("${v.program} · ${v.duration / 60} min", color = Color(0xFFAAAAAA), fontSize = 11.sp, maxLines = 1)
    }
}

/** Lit une vidéo France.tv en DASH, par le manifeste que le portail résout. */
private fun playFtvVideo(ctx: Context, v: FtvVid) {
    ctx.startActivity(Intent(ctx, PlayerActivity::class.java).apply {
        // The id is form-encoded in UTF-8 before it is appended, so a space becomes "+".
        putExtra(PlayerActivity.EXTRA_URL, backend("https://media-portal.example/api/francetv/manifest?id=") + URLEncoder.encode(v.id, "UTF-8"))
        putExtra(PlayerActivity.EXTRA_TITLE, v.title)
        putExtra(PlayerActivity.EXTRA_POSTER, v.thumb)
        // EXTRA_DASH marks the stream as DASH for the player.
        putExtra(PlayerActivity.EXTRA_DASH, true)
    })
}

/** Replay GP : état de l'enregistreur, un onglet par jour gardé, les programmes du jour ; un programme enregistré se revoit. */
@Composable
fun GpReplaySection(platform: Platform) {
    val status = remember { mutableStateOf<JSONObject?>(null) }
    val dayOffset = remember { mutableStateOf(0) }
    val programs = remember { mutableStateOf(emptyList<GpProgram>()) }
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { loadGpReplayStatus(status) } }
    // The status loads once, while programs reload whenever dayOffset changes, because this effect
    // is keyed on its value.
    LaunchedEffect(dayOffset.value) { withContext(Dispatchers.IO) { loadGpReplayPrograms(dayOffset, programs) } }
    val s = status.value
    Column(Modifier.fillMaxSize()) {
        // Until the status arrives, the subtitle reads "Chargement…"; missing JSON fields fall
        // back to false and the empty string.
        PageHeader(platform.name, s?.let { (if (it.optBoolean("recording")) "⏺ En cours : ${it.optString("now")}" else "Enregistreur à l'arrêt") + " · ${it.optString("channel")}" }
            ?: "Chargement…", "↺", accent = platform.bg)
        Row(Modifier.padding(start = 32.dp, top = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Chips run from 0 to the status's days count inclusive, so days = 3 gives four chips,
            // and no status gives only day 0.
            for (d in 0..(s?.optInt("days") ?: 0)) TabChip(dayLabel(d, GP_ZONE), dayOffset.value == d) { dayOffset.value = d }
        }
        // The list is sorted by start on each recomposition, and the start also serves as each
        // row's key.
        val list = programs.value.sortedBy(GpProgramStartSelector)
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 32.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(list.size, key = { GpProgramStartSelector(list[it]) }) { GpProgramRow(list[it]) }
        }
    }
}

/** Les jours et horaires du replay GP sont ceux de la Guadeloupe, comme ses programmes. */
private val GP_ZONE = java.util.TimeZone.getTimeZone("America/Guadeloupe")

@Composable
private fun GpProgramRow(p: GpProgram) {
    val ctx = LocalContext.current
    val focused = remember { mutableStateOf(false) }
    // Clicking a program that is not yet recorded does nothing, though the row still takes focus
    // and highlights.
    Row(
        Modifier.fillMaxWidth().onFocusChanged(GpReplayFocusListener(focused)).clickable { if (p.recorded) GpReplayLaunch(ctx, p)() }
            .background(if (focused.value) Color(0xFF1A8FFF) else Color(0x22FFFFFF), RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Start and end times are shown in the Guadeloupe zone, like the day chips.
        Text(programTimes(p.start, p.end, GP_ZONE), color = Color(0xFFCCCCCC), fontSize = 12.sp, modifier = Modifier.width(110.dp))
        Text(p.title, color = if (p.recorded) Color.White else Color(0xFF888888), fontSize = 14.sp, fontWeight = FontWeight.Bold,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        // Recorded programs read "▶ Revoir". Others show their progress when it is above zero,
        // such as "⏺ 40 %", and show nothing otherwise.
        Text(if (p.recorded) "▶ Revoir" else if (p.pct > 0) "⏺ ${p.pct} %" else "", color = Color.White, fontSize = 11.sp)
    }
}
