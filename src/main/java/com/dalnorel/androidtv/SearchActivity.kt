package com.dalnorel.androidtv

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.foundation.lazy.grid.TvGridCells
import androidx.tv.foundation.lazy.grid.TvLazyVerticalGrid
import androidx.tv.foundation.lazy.grid.items
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Recherche par titre, acteur ou genre dans les films, séries et chaînes ; un résultat ouvre sa fiche ou le lecteur. */
class SearchActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeFullscreen(this)
        val xtream = makeXtreamOrRedirect(this) ?: return
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize().background(Color(0xFF050505))) {
                    SearchScreen(xtream, { MovieDetailOpener(this, it, xtream)() }, { GridSeriesDetailOpener(this, it, xtream)() }) { ch, list ->
                        OpenLivePlayer(this, xtream.liveUrl(ch.streamId), ch, xtream, mutableStateOf(list))()
                    }
                }
            }
        }
    }
}

private val tabLabels = listOf("Tout", "Titre", "Acteur", "Genre")

/** ALL/TITLE: the query in the name; ACTOR: the found actor's credits; GENRE: the genre's keywords in the category or name, then the query. */
private fun <T> searchMatches(
    items: List<T>, cats: List<Category>, name: (T) -> String, cat: (T) -> String?,
    tab: SearchTab, q: String, credits: Set<String>?, genre: SearchGenre?,
): List<T> = when (tab) {
    SearchTab.ACTOR -> items.filter { credits != null && normTitle(name(it)) in credits }
    SearchTab.GENRE -> items.filter { t ->
        val where = (name(t) + " " + cats.firstOrNull { it.id == cat(t) }?.name.orEmpty()).lowercase()
        genre != null && genre.keywords.any { it in where } && q in name(t).lowercase()
    }
    else -> items.filter { q.isNotEmpty() && q in name(it).lowercase() }
}

@Composable
private fun SearchScreen(
    xtream: XtreamClient,
    onMovie: (VodStream) -> Unit,
    onSeries: (SeriesItem) -> Unit,
    onChannel: (LiveStream, List<LiveStream>) -> Unit = SearchScreenNoOp,
) {
    val ctx = LocalContext.current
    var query by remember { mutableStateOf("") }
    var tab by remember { mutableStateOf(SearchTab.ALL) }
    var genre by remember { mutableStateOf<SearchGenre?>(null) }
    var loading by remember { mutableStateOf(true) }
    val channels = remember { mutableStateOf(emptyList<LiveStream>()) }
    var actor by remember { mutableStateOf<Pair<Int, PersonTmdb.PersonDetails>?>(null) }
    var actorFor by remember { mutableStateOf<String?>(null) } // the query [actor] answers
    val fieldFocus = remember { FocusRequester() }
    // Memory, else the disk cache, else the panel; then the channels the same way.
    LaunchedEffect(Unit) {
        fieldFocus.requestFocus()
        if (!InMemoryCatalog.isLoaded()) {
            val cached = withContext(Dispatchers.IO) { readCachedCatalog(ctx) }
            if (cached != null) setCatalogFromCache(cached) else coroutineScope {
                val m = async { loadMovies(xtream) }
                val vc = async { loadVodCategories(xtream) }
                val s = async { loadSeries(xtream) }
                val sc = async { loadSeriesCategories(xtream) }
                applyVodAndSeries(m.await(), vc.await(), s.await(), sc.await())
            }
        }
        loadChannels(ctx, xtream, channels)
        loading = false
    }
    val q = query.trim().lowercase()
    val actorSearching = tab == SearchTab.ACTOR && q.isNotEmpty() && actorFor != q
    LaunchedEffect(q, tab) {
        if (!actorSearching) return@LaunchedEffect
        delay(400) // the typing pause
        actor = withContext(Dispatchers.IO) { TmdbClient.searchOnce(query.trim(), "person", "fr-FR")?.id?.let { id -> PersonTmdb.fetch(id)?.let { id to it } } }
        actorFor = q
    }
    val found = actor.takeIf { tab == SearchTab.ACTOR && actorFor == q }
    val credits = found?.second?.credits?.map { normTitle(it.title) }?.toSet()
    val movies = searchMatches(InMemoryCatalog.safeMovies.value, InMemoryCatalog.vodCategories.value, { it.name }, { it.categoryId }, tab, q, credits, genre)
    val series = searchMatches(InMemoryCatalog.safeSeries.value, InMemoryCatalog.seriesCategories.value, { it.name }, { it.categoryId }, tab, q, credits, genre)
    val chans = if (tab == SearchTab.ALL && q.isNotEmpty()) channels.value.filter { q in it.name.lowercase() } else emptyList()
    val count = movies.size + series.size + chans.size
    val message = when {
        loading && !InMemoryCatalog.isLoaded() -> "Chargement du catalogue…"
        tab == SearchTab.GENRE && genre == null -> null
        actorSearching -> "Recherche de l'acteur…"
        q.isEmpty() && tab != SearchTab.GENRE -> "Tape un titre, un nom d'acteur ou choisis un genre."
        count == 0 -> "Aucun résultat" + if (q.isEmpty()) "" else " pour « ${query.trim()} »"
        else -> null
    }
    TvLazyVerticalGrid(
        columns = TvGridCells.Adaptive(140.dp),
        modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(key = "header", span = MoviesGridFullSpan) {
            PageHeader("Recherche", "$count résultat" + if (count > 1) "s" else "", "🔍", trailing = {
                GridSearchField(query, Modifier.focusRequester(fieldFocus), if (tab == SearchTab.ACTOR) "Nom d'un acteur…" else "Rechercher un titre…") { query = it }
            })
        }
        item(key = "tabs", span = MoviesGridFullSpan) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                SearchTab.entries.forEach { t -> TabChip(tabLabels[t.ordinal], tab == t) { tab = t } }
                genre?.takeIf { tab == SearchTab.GENRE }?.let { g -> TabChip("✕ ${g.name}", true) { genre = null } }
            }
        }
        if (tab == SearchTab.GENRE && genre == null) items(searchGenres, key = { it.name }) { g -> GridPosterTile(g.name, g.imageUrl, onClick = { genre = g }) }
        found?.let { (id, p) ->
            item(key = "actor") {
                GridPosterTile("🎭 " + p.name, p.profile, onClick = { ctx.startActivity(Intent(ctx, ActorActivity::class.java).putExtra(ActorActivity.EXTRA_ACTOR_ID, id)) })
            }
        }
        items(movies, key = { "m" + it.streamId }) { MovieTile(it, xtream, onMovie) }
        items(series, key = { "s" + it.seriesId }) { SeriesTile(it, xtream, onSeries) }
        val tile = LiveGridItemContent(chans, xtream, emptyMap(), onChannel, chans)
        items(chans.size, key = { "c" + chans[it].streamId }) { tile(this, it) }
        message?.let { item(key = "message", span = MoviesGridFullSpan) { Text(it, color = Color(0xFFAAAAAA), fontSize = 14.sp) } }
    }
}
