package com.dalnorel.androidtv

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Charger les détails d'une série depuis TMDB + saisons depuis le panel
private fun loadSeriesDetails(
    title: String,
    xtream: XtreamClient,
    seriesId: Int,
    details: MutableState<TmdbClient.TmdbDetails?>,
    seasons: MutableState<List<Season>>,
    loading: MutableState<Boolean>
) {
    // Charger les détails TMDB
    details.value = TmdbClient.fetchDetails(title, "tv")
    // Charger les saisons/épisodes depuis le panel
    seasons.value = fetchSeriesInfo(xtream, seriesId)
    // Cleared only after both fetches return; a throw from either leaves loading true.
    loading.value = false
}

private class SeriesSeasonSelect(
    private val idx: Int,
    private val selectedSeasonIdx: MutableState<Int>
) : Function0<Unit> {
    /**
     * Selects the season at idx; the caller keeps idx within the seasons.
     */
    override fun invoke() {
        selectedSeasonIdx.value = idx
    }
}

private class DownloadEpisodeAction(
    private val xtream: XtreamClient,
    private val ep: Episode,
    private val onDownloadEpisode: (String, String) -> Unit,
    private val curSeason: Season,
    private val epIdx: Int,
) : () -> Unit {

    override fun invoke() {
        val epId = ep.id.toIntOrNull ( ) ?: 0
        val url = xtream.episodeUrl(epId, ep.container)
        // The episode number is 1-based from the list index: epIdx 0 in season 2 gives S2E1.
        val label = "S${curSeason.number}E${epIdx + 1} ${ep.title}"
        onDownloadEpisode(url, label)

    }

}

private class SeasonDownloadAction(
    private val season: Season,
    private val context: Context,
    private val xtream: XtreamClient,
    private val onDownloadEpisode: (String, String) -> Unit
) : Function0<Unit> {
    override fun invoke() {
        season.episodes.forEach { ep ->
            val epUrl = xtream.episodeUrl(ep.id.toIntOrNull() ?: 0, ep.container)
            // Numbering is 1-based through indexOf, so equal episodes share one number.
            val epName = "S${season.number}E${season.episodes.indexOf(ep) + 1} ${ep.title}"
            onDownloadEpisode(epUrl, epName)
        }
        Toast.makeText(context, "📥 Saison ${season.number} mise en file (${season.episodes.size} épisodes)", Toast.LENGTH_LONG).show()
    }
}

/** Fiche série : infos TMDB, saisons et épisodes du panel ; lecture ou téléchargement d'un épisode, d'une saison. */
@Composable
fun SeriesDetailScreen(
    client: XtreamClient,
    seriesId: Int,
    title: String,
    poster: String?,
    onPlay: (url: String, epTitle: String, seasonIndex: Int, episodeIndex: Int) -> Unit,
    onDownload: (url: String, epTitle: String) -> Unit,
    onBack: () -> Unit,
) {
    val ctx = LocalContext.current
    val details = remember(seriesId) { mutableStateOf<TmdbClient.TmdbDetails?>(null) }
    val seasons = remember(seriesId) { mutableStateOf<List<Season>>(emptyList()) }
    val loading = remember(seriesId) { mutableStateOf(true) }
    val selectedSeasonIdx = remember(seriesId) { mutableStateOf(0) }
    LaunchedEffect(seriesId) {
        withContext(Dispatchers.IO) { loadSeriesDetails(title, client, seriesId, details, seasons, loading) }
    }
    val season = seasons.value.getOrNull(selectedSeasonIdx.value)
    DetailScreenLayout(title, poster, details.value, loading.value, onBack, actions = {}) {
        Spacer(Modifier.height(24.dp))
        if (!loading.value && seasons.value.isEmpty()) {
            Text("Aucun épisode disponible sur le serveur.", color = Color(0xFFAAAAAA), fontSize = 15.sp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            seasons.value.forEachIndexed { idx, s ->
                TabChip("Saison ${s.number}", idx == selectedSeasonIdx.value, SeriesSeasonSelect(idx, selectedSeasonIdx))
            }
            if (season != null) TabChip("📥 Télécharger la saison ${season.number}", false, SeasonDownloadAction(season, ctx, client, onDownload))
        }
        season?.episodes?.forEachIndexed { i, ep ->
            Spacer(Modifier.height(10.dp))
            EpisodeRow(season, ep, i, PlayEpisodeAction(onPlay, client, ep, i, selectedSeasonIdx), DownloadEpisodeAction(client, ep, onDownload, season, i))
        }
    }
}

@Composable
private fun EpisodeRow(season: Season, ep: Episode, idx: Int, onPlay: () -> Unit, onDownload: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Row(
            Modifier.weight(1f).onFocusChanged { focused = it.isFocused }.clickable(onClick = onPlay)
                .background(if (focused) Color(0x331A8FFF) else Color(0x14FFFFFF), RoundedCornerShape(10.dp))
                .border(if (focused) 2.dp else 0.dp, Color.White, RoundedCornerShape(10.dp)).padding(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(Modifier.width(160.dp).height(90.dp).clip(RoundedCornerShape(6.dp)).background(Color(0xFF111111))) {
                AsyncImage(model = ep.image, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            }
            Spacer(Modifier.width(16.dp))
            Column {
                Text("S${season.number}E${idx + 1} · ${ep.title}", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                val facts = listOfNotNull(ep.durationSecs.takeIf { it > 0 }?.let { "${it / 60} min" }, ep.airDate.takeIf { it.isNotBlank() })
                if (facts.isNotEmpty()) Text(facts.joinToString(" • "), color = Color(0xFFAAAAAA), fontSize = 13.sp)
                if (ep.plot.isNotBlank()) Text(ep.plot, color = Color(0xFFCCCCCC), fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        Spacer(Modifier.width(12.dp))
        TabChip("📥", false, onDownload)
    }
}
