package com.dalnorel.androidtv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Fiche acteur (id de personne TMDB en extra) : photo, biographie, âge, filmographie, interviews. */
class ActorActivity : ComponentActivity() {
    companion object {
        const val EXTRA_ACTOR_ID = "actorId"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeFullscreen(this)
        val client = makeXtreamOrRedirect(this) ?: return
        val actorId = intent.getIntExtra(EXTRA_ACTOR_ID, -1)
        if (actorId <= 0) { finish(); return }
        setContent {
            MaterialTheme {
                Box(Modifier.fillMaxSize().background(Color(0xFF050505))) { ActorScreen(actorId, client) }
            }
        }
    }
}

private fun loadActorScreen(
    actorId: Int,
    details: androidx.compose.runtime.MutableState<PersonTmdb.PersonDetails?>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    xtream: XtreamClient,
    availableTitles: androidx.compose.runtime.MutableState<Set<String>>,
    catalogReady: androidx.compose.runtime.MutableState<Boolean>,
    interviews: androidx.compose.runtime.MutableState<List<InterviewVideo>>
) {
    details.value = PersonTmdb.fetch(actorId)
    // Cleared before the catalog lookup, so actor details can appear while available titles are
    // still loading.
    loading.value = false

    // Títulos disponíveis: catálogo em memória ou, se não carregado, Xtream
    val vod = if (InMemoryCatalog.isLoaded()) InMemoryCatalog.movies.value else runCatching { xtream.getVodStreams() }.getOrDefault(emptyList())
    val sr = if (InMemoryCatalog.isLoaded()) InMemoryCatalog.series.value else runCatching { xtream.getSeries() }.getOrDefault(emptyList())
    // Normalized names merge duplicates across movies and series; if fetching fails, the set is
    // empty but the catalog is still marked ready.
    val set = LinkedHashSet<String>()
    for (m in vod) set.add(normTitle(m.name))
    for (s in sr) set.add(normTitle(s.name))
    availableTitles.value = set
    catalogReady.value = true

    // Carrega entrevistas do ator.
    val name = details.value?.name
    // A missing or blank name skips the lookup, leaving interviews unchanged.
    if (!name.isNullOrBlank()) {
        interviews.value = ActorInterviewsApi.fetch(name)
    }
}

private suspend fun scrollActorBack(scrollState: androidx.compose.foundation.ScrollState) {
    // A negative delta scrolls back a fixed 260 pixels, matching scrollActorForward.
    scrollState.animateScrollBy(-260f)
}

private suspend fun scrollActorForward(scrollState: androidx.compose.foundation.ScrollState) {
    // Fixed 260-pixel step; keep equal to scrollActorBack for symmetric movement.
    scrollState.animateScrollBy(260f)
}

/** "1971-06-15" gives "15/06/1971". */
private fun frenchDate(iso: String) = iso.split("-").reversed().joinToString("/")

@Composable
private fun ActorScreen(actorId: Int, xtream: XtreamClient) {
    val ctx = LocalContext.current
    val details = remember { mutableStateOf<PersonTmdb.PersonDetails?>(null) }
    val loading = remember { mutableStateOf(true) }
    val availableTitles = remember { mutableStateOf<Set<String>>(emptySet()) }
    val catalogReady = remember { mutableStateOf(false) }
    val interviews = remember { mutableStateOf<List<InterviewVideo>>(emptyList()) }
    LaunchedEffect(actorId) {
        withContext(Dispatchers.IO) { loadActorScreen(actorId, details, loading, xtream, availableTitles, catalogReady, interviews) }
    }
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    val p = details.value
    Column(
        Modifier.fillMaxSize().verticalScroll(scroll).onKeyEvent { e ->
            if (e.type != KeyEventType.KeyDown) false
            else when (e.key) {
                Key.DirectionDown -> { if (!focus.moveFocus(FocusDirection.Down)) scope.launch { scrollActorForward(scroll) }; true }
                Key.DirectionUp -> { if (!focus.moveFocus(FocusDirection.Up)) scope.launch { scrollActorBack(scroll) }; true }
                else -> false
            }
        }
    ) {
        PageHeader(
            title = p?.name ?: "Acteur",
            subtitle = when {
                loading.value -> "Chargement…"
                p == null -> "Fiche introuvable sur TMDB."
                else -> p.placeOfBirth
            },
            icon = "🎭",
        )
        if (p != null) Column(Modifier.padding(horizontal = 36.dp, vertical = 8.dp)) {
            Row {
                AsyncImage(model = p.profile, contentDescription = p.name, contentScale = ContentScale.Crop,
                    modifier = Modifier.width(180.dp).aspectRatio(2f / 3f).clip(RoundedCornerShape(10.dp)).background(Color(0xFF111111)))
                Spacer(Modifier.width(28.dp))
                Column(Modifier.weight(1f)) {
                    val facts = listOfNotNull(
                        p.birthday.takeIf { it.isNotBlank() }?.let { "Naissance : ${frenchDate(it)}" },
                        p.deathday.takeIf { it.isNotBlank() }?.let { "Décès : ${frenchDate(it)}" },
                        p.age?.let { (if (p.deathday.isNotBlank()) "Âge au décès : " else "Âge : ") + "$it ans" },
                        p.height.takeIf { it.isNotBlank() }?.let { "Taille : $it" },
                        p.spouses.takeIf { it.isNotEmpty() }?.let { "Conjoint : " + it.joinToString(", ") },
                        p.awards.takeIf { it.isNotEmpty() }?.let { "Récompenses : " + it.joinToString(", ") },
                    )
                    facts.forEach { Text(it, color = Color(0xFFCCCCCC), fontSize = 15.sp) }
                    Spacer(Modifier.height(12.dp))
                    Text(p.biography.ifBlank { "Pas de biographie disponible." }, color = Color(0xFFE0E0E0), fontSize = 15.sp)
                }
            }
            if (p.credits.isNotEmpty()) {
                DetailRow("Filmographie" + if (catalogReady.value) "  (✓ = dans ton catalogue)" else "  (recherche dans ton catalogue…)") {
                    p.credits.forEach { c ->
                        val mark = if (normTitle(c.title) in availableTitles.value) "✓ " else ""
                        Box(Modifier.width(120.dp)) {
                            GridPosterTile(title = mark + c.title + if (c.year.isNotBlank()) " (${c.year})" else "", posterUrl = c.poster, onClick = {})
                        }
                    }
                }
            }
            if (interviews.value.isNotEmpty()) {
                DetailRow("Interviews") {
                    interviews.value.forEach { v -> VideoTile(v.thumbnail, v.title, v.channel) { openTrailer(ctx, v.videoId) } }
                }
            }
            Spacer(Modifier.height(32.dp))
        }
    }
}
