/*
 * Shows one platform's page on a TV screen: the movies and series whose name or category matches
 * that platform's keywords, with an intro sound played on entry. PlatformDetailScreen keeps the
 * filtered lists, a loading flag and the selected tab in Compose state. A launched effect fills
 * the lists first from the disk cache, then from four parallel network fetches. The layout reads
 * that state to draw a header, two TabChip toggles and a grid of at most 300 tiles. Both effects
 * are keyed on the platform id, so switching platform restarts the sound and the loading.
 */
package com.dalnorel.androidtv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.foundation.lazy.grid.TvGridCells
import androidx.tv.foundation.lazy.grid.TvLazyVerticalGrid
import androidx.tv.foundation.lazy.grid.items
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * Écran "Ma plateforme" : affiche les VOD/séries Xtream dont le nom ou la catégorie
 * contient un mot-clé de la plateforme choisie.
 */
@Composable
fun PlatformDetailScreen(
    xtream: XtreamClient,
    platform: Platform,
    onClickMovie: (VodStream) -> Unit,
    onClickSeries: (SeriesItem) -> Unit,
) {
    // The context is read here, during composition, because the cache read inside the effect below
    // needs it.
    val ctx = LocalContext.current
    var movies by remember { mutableStateOf<List<VodStream>>(emptyList()) }
    var series by remember { mutableStateOf<List<SeriesItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // Holds either "movies" or "series"; any value other than "movies" makes the series grid show.
    var tab by remember { mutableStateOf("movies") }

    // Son "intro" propre à chaque plateforme (<id>.mp3). Joué au montage,
    // libéré au démontage.
    androidx.compose.runtime.DisposableEffect(platform.id) {
        // Nullable so that onDispose can skip cleanup when building the player threw.
        val mp: android.media.MediaPlayer? = try {
            android.media.MediaPlayer().apply {
                setDataSource(backend("https://jingles.example/sounds/${platform.id}.mp3"))
                // Playback starts only once the asynchronous prepare has finished; a failure there
                // is ignored.
                setOnPreparedListener { try { it.start() } catch (_: Exception) {} }
                // Returning true marks the error as handled, so the player does not go on to call
                // a completion listener.
                setOnErrorListener { _, _, _ -> true } // silencieux en cas d'erreur
                prepareAsync()
            }
        } catch (e: Exception) {
            android.util.Log.w("Platform", "intro sound failed for ${platform.id}", e)
            null
        }
        // Runs when the screen leaves composition or when platform.id changes, so the previous
        // sound stops before a new one starts. Each call has its own try, so release still runs if
        // stop throws on a player that never finished preparing.
        onDispose {
            try { mp?.stop() } catch (_: Exception) {}
            try { mp?.release() } catch (_: Exception) {}
        }
    }

    // Mots-clés à matcher (case-insensitive) dans le nom de la catégorie ou du titre.
    val keywords = remember(platform.id) {
        // Example: keywords ["Alpha"], id "alpha-plus", name "Alpha+" gives ["alpha", "alpha
        // plus", "alpha+"]. Matching is by substring, so a short keyword already covers the longer
        // ones.
        val base = platform.keywords.map { it.lowercase() }.toMutableList()
        // Ajoute l'id (tirets remplacés par des espaces) s'il n'est pas déjà présent.
        if (!base.contains(platform.id)) base.add(platform.id.lowercase().replace("-", " "))
        // Ajoute aussi le nom s'il manque.
        if (!base.contains(platform.name.lowercase())) base.add(platform.name.lowercase())
        // Drops duplicates, such as when the lowercased name is the same as the converted id.
        base.distinct()
    }

    // A new platform.id cancels the running load and starts a new one, using the keywords computed
    // under the same key.
    LaunchedEffect(platform.id) {
        // Affiche immédiatement le cache disque s'il existe, puis rafraîchit
        // en parallèle et remplace si le résultat n'est pas vide.
        val cached = withContext(Dispatchers.IO) { readCachedCatalog(ctx) }
        // An item is kept if its category's name contains a keyword or its own name does. Example:
        // with keyword "alpha", a film in category "ALPHA Originals" is kept whatever its title.
        if (cached != null) {
            val mCatIds = cached.vodCategories
                .filter { c -> keywords.any { c.name.lowercase().contains(it) } }
                .map { it.id }.toSet()
            movies = cached.movies.filter { m ->
                m.categoryId in mCatIds || keywords.any { m.name.lowercase().contains(it) }
            }
            val sCatIds = cached.seriesCategories
                .filter { c -> keywords.any { c.name.lowercase().contains(it) } }
                .map { it.id }.toSet()
            series = cached.series.filter { s ->
                s.categoryId in sCatIds || keywords.any { s.name.lowercase().contains(it) }
            }
            // Clearing loading here lets the cached lists show while the network refresh is still
            // running.
            loading = false
        }
        try {
            // The four requests run at the same time as children of the effect's scope; awaiting
            // them one after another does not make them sequential.
            val mD  = async(Dispatchers.IO) { fetchVodStreamsOrEmpty(xtream) }
            val sD  = async(Dispatchers.IO) { fetchSeriesOrEmpty(xtream) }
            val mcD = async(Dispatchers.IO) { fetchVodCategoriesOrEmpty(xtream) }
            val scD = async(Dispatchers.IO) { fetchSeriesCategoriesOrEmpty(xtream) }
            val allMovies  = mD.await()
            val allSeries  = sD.await()
            val allMCats   = mcD.await()
            val allSCats   = scD.await()
            // An empty result leaves the lists as they are, so a cached list is not wiped by an
            // empty answer.
            if (allMovies.isNotEmpty()) {
                val mCatIds = allMCats.filter { c -> keywords.any { c.name.lowercase().contains(it) } }.map { it.id }.toSet()
                movies = allMovies.filter { m -> m.categoryId in mCatIds || keywords.any { m.name.lowercase().contains(it) } }
            }
            if (allSeries.isNotEmpty()) {
                val sCatIds = allSCats.filter { c -> keywords.any { c.name.lowercase().contains(it) } }.map { it.id }.toSet()
                series = allSeries.filter { s -> s.categoryId in sCatIds || keywords.any { s.name.lowercase().contains(it) } }
            }
        } finally {
            // In finally, so the placeholder goes away even if an await throws or the effect is
            // cancelled.
            loading = false
        }
    }

    // Header, then tabs, then either a loading text or the grid for the selected tab.
    Column(modifier = Modifier.fillMaxSize()) {
        // Hero
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
                .background(platform.bg),
            contentAlignment = Alignment.TopStart,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 40.dp, vertical = 24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .height(160.dp)
                        .width(260.dp)
                        .background(Color(0x33000000), RoundedCornerShape(14.dp))
                        .padding(16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    AsyncImage(
                        model = platform.logo,
                        contentDescription = platform.name,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                }
                Spacer(Modifier.width(32.dp))
                Column {
                    Text(
                        text = platform.name,
                        color = Color.White,
                        fontSize = 42.sp,
                        fontWeight = FontWeight.Black,
                    )
                    Spacer(Modifier.height(6.dp))
                    // The counts use the full filtered lists, not the 300 items the grid shows.
                    Text(
                        text = if (loading) "Chargement de ton catalogue…"
                               else "${movies.size} films • ${series.size} séries dans ton abonnement",
                        color = Color(0xFFCCCCCC),
                        fontSize = 14.sp,
                    )
                }
            }
        }

        // Tabs Films / Séries
        Row(
            modifier = Modifier.padding(start = 32.dp, top = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Clicking a chip only switches the tab state; both lists stay in memory.
            TabChip("Films (${movies.size})", tab == "movies") { tab = "movies" }
            TabChip("Séries (${series.size})", tab == "series") { tab = "series" }
        }

        Spacer(Modifier.height(12.dp))

        // When a cache was found, loading is already false, so this placeholder is skipped and the
        // cached grid shows instead.
        if (loading) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Chargement…", color = Color(0xFFAAAAAA), fontSize = 14.sp)
            }
        } else if (tab == "movies") {
            // Example: 450 matching films give "Films (450)" on the tab, but only the first 300
            // tiles appear.
            val display = movies.take(300)
            TvLazyVerticalGrid(
                columns = TvGridCells.Adaptive(140.dp),
                modifier = Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Grid keys must be unique; the same streamId appearing twice in the list makes
                // the lazy grid throw.
                items(display, key = { it.streamId }) { m -> MovieTile(m, xtream, onClickMovie) }
            }
        } else {
            val display = series.take(300)
            TvLazyVerticalGrid(
                columns = TvGridCells.Adaptive(140.dp),
                modifier = Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The same 300 cap and unique-key rule apply here, keyed by seriesId.
                items(display, key = { it.seriesId }) { s -> SeriesTile(s, xtream, onClickSeries) }
            }
        }
    }
}

/**
 * A rounded toggle whose look reflects both the remote's focus and whether its tab is chosen.
 */
@Composable
fun TabChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Updated only by onFocusChanged; it decides the colour and the border.
    var focused by remember { mutableStateOf(false) }
    // onFocusChanged must come before clickable, because it sees only the focus of the focusable
    // nodes placed after it.
    Box(
        modifier = Modifier
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick)
            .background(
                when {
                    // Focus wins over selection: a focused chip is solid blue even when it is also
                    // the chosen tab.
                    focused -> Color(0xFF1A8FFF)
                    // A chosen but unfocused chip gets a faint blue, so the current tab stays
                    // visible after focus moves away.
                    selected -> Color(0x331A8FFF)
                    else -> Color(0x22FFFFFF)
                },
                RoundedCornerShape(20.dp),
            )
            .border(
                if (focused) 2.dp else 0.dp,
                Color.White,
                RoundedCornerShape(20.dp),
            )
            .padding(horizontal = 18.dp, vertical = 10.dp),
    ) {
        // The label already carries its count, built by the caller.
        Text(label, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
