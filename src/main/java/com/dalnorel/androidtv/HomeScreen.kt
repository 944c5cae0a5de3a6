/*
 * Builds the home screen as one `LazyColumn`: a navigation bar, a status line, a hero for the
 * newest title, a Top 5 by rating, the platform tiles, and rows of newest titles and catalogue
 * categories. `homeScreenLoad` runs once with shared `loading`, `refreshing` and `fetchError`
 * states. Everything shown is derived from `InMemoryCatalog.visibleMovies()` and `visibleSeries()`
 * through `derivedStateOf`, so a catalogue update recomputes the hero, the top five and the rows.
 * Posters use the item id as a string, and `movieById` and `seriesById` map those ids back to the
 * catalogue objects that the play callbacks need. `homeHasFocus` decides whether the hero pulls
 * remote focus to itself on arrival.
 */
package com.dalnorel.androidtv

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One accent per Top 5 rank, indexed from 0. `top5` takes at most five movies, so the index never
 * exceeds this list.
 */
private val TOP5_ACCENTS = listOf(
    Color(0xFFFFC107), Color(0xFFB0BEC5), Color(0xFFCD7F32), Color(0xFF1A8FFF), Color(0xFFE50914),
)

/**
 * `key` doubles as the `LazyColumn` item key, so it must be unique across all rows.
 */
private class HomeRow(val key: String, val title: String, val items: List<PosterItem>)

/** Accueil : barre de navigation, Hero, Top 5, plateformes et rangées du catalogue (sans adulte ni masqué). */
@Composable
fun HomeScreen(
    xtream: XtreamClient,
    onPlayMovie: (VodStream) -> Unit,
    onPlaySeries: (SeriesItem) -> Unit,
    onOpenPlatform: (String) -> Unit,
    onVod: () -> Unit,
    onSeries: () -> Unit,
    onLive: () -> Unit = HomeScreenNoOp,
    onSearch: () -> Unit = HomeScreenNoOp,
    onFavoris: () -> Unit = HomeScreenNoOp,
    onHistorique: () -> Unit = HomeScreenNoOp,
    onReglages: () -> Unit = HomeScreenNoOp,
    onReplay: () -> Unit = HomeScreenNoOp,
    onEpg: () -> Unit = HomeScreenNoOp,
    onDownloads: () -> Unit = HomeScreenNoOp,
    onAdult: () -> Unit = HomeScreenNoOp,
) {
    // The application context is passed for caching, so the loader holds no reference to the
    // Activity.
    val ctx = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }
    val refreshing = remember { mutableStateOf(false) }
    val fetchError = remember { mutableStateOf<String?>(null) }
    // Runs once when `HomeScreen` enters composition. The category lists are read at that moment
    // and are not followed afterwards by this effect.
    LaunchedEffect(Unit) {
        homeScreenLoad(
            xtream = xtream,
            ctxForCache = ctx,
            scope = scope,
            loading = loading,
            refreshing = refreshing,
            vodCategories = InMemoryCatalog.vodCategories.value,
            seriesCategories = InMemoryCatalog.seriesCategories.value,
            fetchError = fetchError,
        )
    }

    // `derivedStateOf` recomputes when snapshot state read inside these calls changes, so the
    // derived values below update without a reload.
    val movies by remember { derivedStateOf { InMemoryCatalog.visibleMovies() } }
    val series by remember { derivedStateOf { InMemoryCatalog.visibleSeries() } }
    // String keys match `PosterItem.id` and `Top5Item.id`, which are built with `toString()` on
    // the same ids.
    val movieById = remember(movies) { movies.associateBy { it.streamId.toString() } }
    val seriesById = remember(series) { series.associateBy { it.seriesId.toString() } }
    // The hero is the most recently added title across both lists, with a missing timestamp
    // counted as 0. A tie goes to the movie: 100 against 100 gives `HeroItem.Movie`. If both lists
    // are empty, the hero is null.
    val hero = remember(movies, series) {
        val m = movies.maxByOrNull { it.addedTs ?: 0L }
        val s = series.maxByOrNull { it.addedTs ?: 0L }
        when {
            m == null -> s?.let { HeroItem.Series(it) }
            s == null || (m.addedTs ?: 0L) >= (s.addedTs ?: 0L) -> HeroItem.Movie(m)
            else -> HeroItem.Series(s)
        }
    }
    // Sorted by rating with a null rating counted as 0.0, so unrated movies only appear when fewer
    // than five are rated. Each rank takes its colour from `TOP5_ACCENTS`.
    val top5 = remember(movies) {
        movies.sortedByDescending { it.rating ?: 0.0 }.take(5).mapIndexed { i, m ->
            Top5Item(m.streamId.toString(), m.name, xtream.proxiedImageUrl(m.streamIcon), TOP5_ACCENTS[i])
        }
    }
    // Two "newest" rows come first, then one row per VOD category and one per series category,
    // each capped at 20 items. The "vod-" and "series-" prefixes keep the keys distinct when both
    // catalogues share a category id. The block is rebuilt only when `movies` or `series` change.
    val rows = remember(movies, series) {
        val moviesByCat = movies.groupBy { it.categoryId }
        val seriesByCat = series.groupBy { it.categoryId }
        fun VodStream.poster() = PosterItem(streamId.toString(), name, xtream.proxiedImageUrl(streamIcon), rating)
        fun SeriesItem.poster() = PosterItem(seriesId.toString(), name, xtream.proxiedImageUrl(cover), rating, "series")
        listOf(
            HomeRow("new-movies", "Derniers films ajoutés", movies.sortedByDescending { it.addedTs ?: 0L }.take(20).map { it.poster() }),
            HomeRow("new-series", "Dernières séries", series.sortedByDescending { it.addedTs ?: 0L }.take(20).map { it.poster() }),
        ) + InMemoryCatalog.vodCategories.value.map { c ->
            HomeRow("vod-" + c.id, c.name, moviesByCat[c.id].orEmpty().take(20).map { it.poster() })
        } + InMemoryCatalog.seriesCategories.value.map { c ->
            HomeRow("series-" + c.id, c.name, seriesByCat[c.id].orEmpty().take(20).map { it.poster() })
        }
    }.filter { it.items.isNotEmpty() }
    // Only kind "series" is looked up among series; any other kind is treated as a movie id. An id
    // missing from its map makes the click do nothing.
    val open: (PosterItem) -> Unit = { item ->
        if (item.kind == "series") seriesById[item.id]?.let(onPlaySeries)
        else movieById[item.id]?.let(onPlayMovie)
    }

    // Set from `hasFocus` on the outer `Box`, so it is true while any descendant holds focus.
    var homeHasFocus by remember { mutableStateOf(false) }

    Box(Modifier.fillMaxSize().background(Color(0xFF050505)).onFocusChanged { homeHasFocus = it.hasFocus }) {
        LazyColumn(Modifier.fillMaxSize()) {
            item("nav") {
                TopNavBar(
                    onReglages = onReglages, onVod = onVod, onSeries = onSeries, onLive = onLive,
                    onReplay = onReplay, onEpg = onEpg, onSearch = onSearch, onFavoris = onFavoris,
                    onHistorique = onHistorique, onDownloads = onDownloads, onAdult = onAdult,
                )
            }
            // The first matching case wins: a hero hides the status line entirely, then an error
            // is shown, then a loading message, then the empty message.
            val status = when {
                hero != null -> null
                fetchError.value != null -> fetchError.value
                loading.value || refreshing.value -> "Chargement du catalogue…"
                else -> "Aucun contenu à afficher."
            }
            if (status != null) item("status") {
                Text(status, color = if (fetchError.value != null) Color(0xFFFF6B6B) else Color(0xFFAAAAAA),
                    fontSize = 14.sp, modifier = Modifier.padding(horizontal = 36.dp, vertical = 12.dp))
            }
            hero?.let { h ->
                item("hero") {
                    // Asking for focus only when nothing on the home screen has it keeps the hero
                    // from stealing focus from a row the user is in.
                    HomeHero(h, xtream.proxiedImageUrl(h.iconUrl), focusFirst = !homeHasFocus) {
                        when (h) { is HeroItem.Movie -> onPlayMovie(h.data); is HeroItem.Series -> onPlaySeries(h.data) }
                    }
                }
            }
            if (top5.isNotEmpty()) item("top5") {
                Column {
                    RowTitle("Top 5 du moment")
                    LazyRow(contentPadding = PaddingValues(horizontal = 36.dp), horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                        // `i` is 0-based, so the numeral shown is `i + 1`.
                        items(top5.size) { i -> Top5Tile(i + 1, top5[i]) { movieById[top5[i].id]?.let(onPlayMovie) } }
                    }
                }
            }
            item("platforms") {
                Column {
                    RowTitle("Plateformes")
                    PlatformsRowFast(PLATFORMS, onOpenPlatform)
                }
            }
            // Stable row keys keep the scroll position and focused row when the rows are
            // recomputed.
            items(rows, key = { it.key }) { row ->
                Column {
                    RowTitle(row.title)
                    LazyRow(contentPadding = PaddingValues(horizontal = 36.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                        items(row.items) { p ->
                            PosterTile(p, movieById[p.id]?.containerExtension?.takeIf { p.kind == "movie" }) { open(p) }
                        }
                    }
                }
            }
            // A trailing item after the last row.
            item(content = spacerItem)
        }
        // The small notice only appears with a hero, because without one the status line already
        // shows the loading text.
        if (refreshing.value && hero != null) {
            Text("Actualisation du catalogue…", color = Color(0xFFAAAAAA), fontSize = 12.sp,
                modifier = Modifier.align(Alignment.TopEnd).padding(12.dp))
        }
    }
}

/**
 * Shared heading style, with the same 36 dp start inset as the rows' content padding.
 */
@Composable
private fun RowTitle(title: String) {
    Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black,
        modifier = Modifier.padding(start = 36.dp, top = 22.dp, bottom = 10.dp))
}

/** Barre du haut de l'accueil : mêmes pastilles que GlobalNavBar, reliées aux actions de HomeScreen. */
@Composable
internal fun TopNavBar(
    onReglages: () -> Unit,
    onVod: () -> Unit = HomeScreenNoOp,
    onSeries: () -> Unit = HomeScreenNoOp,
    onLive: () -> Unit = HomeScreenNoOp,
    onReplay: () -> Unit = HomeScreenNoOp,
    onEpg: () -> Unit = HomeScreenNoOp,
    onSearch: () -> Unit = HomeScreenNoOp,
    onFavoris: () -> Unit = HomeScreenNoOp,
    onHistorique: () -> Unit = HomeScreenNoOp,
    onDownloads: () -> Unit = HomeScreenNoOp,
    onAdult: () -> Unit = HomeScreenNoOp,
) {
    // Local toggle for the second pill row; it resets whenever `TopNavBar` leaves composition.
    var showMore by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(
            Modifier.background(Color(0xCC050505), RoundedCornerShape(999.dp))
                .border(1.dp, Color(0x33FFFFFF), RoundedCornerShape(999.dp))
                .padding(horizontal = 18.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AsyncImage(
                model = backend("https://cdn.example/app-logo.png?v=4"), contentDescription = "DALNOREL Player",
                modifier = Modifier.height(48.dp).width(80.dp), contentScale = ContentScale.Fit
            )
            // The home pill is always shown selected and does nothing when clicked.
            NavPillCompact("Accueil", selected = true) {}
            NavPillCompact("Films", onClick = onVod)
            NavPillCompact("Séries", onClick = onSeries)
            NavPillCompact("Live TV", onClick = onLive)
            NavPillCompact("Replay", onClick = onReplay)
            NavPillCompact("Guide TV", onClick = onEpg)
            // Clicking again hides the second row.
            NavPlusButton { showMore = !showMore }
            NavSearchButton(onSearch)
        }
        if (showMore) {
            Spacer(Modifier.height(8.dp))
            Row(
                Modifier.background(Color(0xCC050505), RoundedCornerShape(999.dp))
                    .border(1.dp, Color(0x33FFFFFF), RoundedCornerShape(999.dp))
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each pill in the second row closes it before calling its action, so it is
                // already hidden when the user returns.
                NavPillCompact("Favoris") { showMore = false; onFavoris() }
                NavPillCompact("Historique") { showMore = false; onHistorique() }
                NavPillCompact("Téléch.") { showMore = false; onDownloads() }
                NavPillCompact("18+") { showMore = false; onAdult() }
                NavPillCompact("Réglages") { showMore = false; onReglages() }
            }
        }
    }
}

@Composable
private fun HomeHero(item: HeroItem, poster: String?, focusFirst: Boolean, onOpen: () -> Unit) {
    // Both states are keyed on the item, so a new hero starts with no backdrop and no overview
    // until `loadHeroMixedItem` fills them.
    val backdrop = remember(item) { mutableStateOf<String?>(null) }
    val overview = remember(item) { mutableStateOf("") }
    LaunchedEffect(item) { withContext(Dispatchers.IO) { loadHeroMixedItem(item, backdrop, overview) } }
    // Le Hero prend le focus de la télécommande quand rien d'autre ne l'a sur l'accueil.
    val focus = remember { FocusRequester() }
    // Runs once on first composition: a later change of `focusFirst` does not request focus again.
    // `runCatching` swallows any failure of the request.
    LaunchedEffect(Unit) { if (focusFirst) runCatching { focus.requestFocus() } }
    var focused by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxWidth().height(280.dp).padding(horizontal = 24.dp).clip(RoundedCornerShape(16.dp)).background(Color(0xFF111111))) {
        // The panel poster is used until a backdrop URL arrives, and stays when none does.
        AsyncImage(model = backdrop.value ?: poster, contentDescription = null,
            contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        // A gradient from near-opaque to transparent keeps the text on the left readable over any
        // backdrop.
        Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(Color(0xF0050505), Color(0x88050505), Color.Transparent))))
        // The text column takes 60% of the width, leaving the right side of the image clear.
        Column(Modifier.fillMaxWidth(0.6f).align(Alignment.CenterStart).padding(28.dp)) {
            Text(if (item.isSeries) "NOUVELLE SÉRIE" else "NOUVEAU FILM", color = Color(0xFF1A8FFF),
                fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 1.5.sp)
            Spacer(Modifier.height(6.dp))
            Text(item.title, color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Black,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            // No spacer or text is drawn until an overview that is not blank arrives.
            if (overview.value.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(overview.value, color = Color(0xFFCCCCCC), fontSize = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.height(16.dp))
            Box(
                Modifier.focusRequester(focus).onFocusChanged { focused = it.isFocused }
                    .clip(RoundedCornerShape(24.dp)).clickable(onClick = onOpen)
                    .background(if (focused) Color.White else Color(0x33FFFFFF))
                    .padding(horizontal = 22.dp, vertical = 10.dp)
            ) {
                Text("▶  Regarder", color = if (focused) Color.Black else Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
private fun Top5Tile(rank: Int, item: Top5Item, onClick: () -> Unit) {
    // Keyed on the id, so a changed entry starts again from its own panel poster.
    var poster by remember(item.id) { mutableStateOf(item.poster) }
    // Fetches a poster only when the panel had none.
    LaunchedEffect(item.id) { if (poster == null) poster = withContext(Dispatchers.IO) { fetchTop5Poster(item) } }
    var focused by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.Bottom) {
        // The large rank numeral shares the item's accent with its focus border.
        Text("$rank", color = item.accent, fontSize = 96.sp, fontWeight = FontWeight.Black)
        Box(
            Modifier.width(110.dp).height(165.dp).onFocusChanged { focused = it.isFocused }
                .clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick)
                .background(Color(0xFF111111))
                .border(3.dp, if (focused) item.accent else Color.Transparent, RoundedCornerShape(8.dp))
        ) {
            AsyncImage(model = poster, contentDescription = item.name, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        }
    }
}

@Composable
internal fun PlatformsRowFast(platforms: List<Platform>, onClick: (String) -> Unit = PlatformsRowFastItemClick) {
    LazyRow(contentPadding = PaddingValues(horizontal = 36.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        // Platform ids serve as item keys, so they must be unique in `platforms`.
        items(platforms, key = { it.id }) { p -> PlatformTileFast(p) { onClick(p.id) } }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun PlatformTileFast(platform: Platform, onClick: () -> Unit) {
    val bringIntoView = remember { BringIntoViewRequester() }
    val scope = rememberCoroutineScope()
    var focused by remember { mutableStateOf(false) }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.size(width = 180.dp, height = 100.dp).bringIntoViewRequester(bringIntoView)
                .onFocusChanged {
                    focused = it.isFocused
                    // The launch uses this tile's remembered scope, so the tile is scrolled fully
                    // into view each time it gains focus.
                    if (it.isFocused) scope.launch { platformTileFastBringIntoView(bringIntoView) }
                }
                .clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick)
                .background(platform.bg)
                .border(3.dp, if (focused) Color.White else Color.Transparent, RoundedCornerShape(14.dp))
                .padding(16.dp),
            contentAlignment = Alignment.Center
        ) {
            AsyncImage(model = platform.logo, contentDescription = platform.name, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
        }
        Spacer(Modifier.height(6.dp))
        Text(platform.name, color = if (focused) Color.White else Color(0xFFCCCCCC), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Affiche d'une rangée : l'image du panel, sinon l'affiche TMDB. */
@Composable
private fun PosterTile(item: PosterItem, ext: String?, onClick: () -> Unit) {
    // Starts with the panel image; a null image triggers the fallback below.
    var poster by remember(item.id) { mutableStateOf(item.poster) }
    LaunchedEffect(item.id) {
        if (poster == null) poster = withContext(Dispatchers.IO) {
            // The TMDB lookup uses the title and "tv" for series, "movie" for any other kind.
            fetchTmdbPoster(item.name, if (item.kind == "series") "tv" else "movie")
        }
    }
    Box(Modifier.width(120.dp)) {
        // A non-numeric id becomes null, which leaves `GridPosterTile` with no long-press options.
        GridPosterTile(item.name, poster, item.rating, onClick, item.kind, item.id.toIntOrNull(), ext)
    }
}
