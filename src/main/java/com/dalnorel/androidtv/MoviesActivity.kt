/*
 * MoviesActivity sets up fullscreen and an Xtream client, then shows MoviesScreen. MoviesScreen
 * first paints any cached catalogue, then fetches VOD streams and categories in parallel. It drops
 * adult titles and hidden or adult categories before handing both lists to PosterGridScreen.
 * PosterGridScreen holds the search text, the chosen category and the page count, which together
 * decide what the grid shows; any search or chip change returns to page one. The grid renders a
 * header with GridSearchField, a chip row that takes focus once, the tiles for the current pages
 * and a load-more item while items remain.
 */
package com.dalnorel.androidtv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items as rowItems
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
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
import kotlinx.coroutines.withContext

/** Films : grille d'affiches par catégorie, avec recherche ; un clic ouvre la fiche du film. */
class MoviesActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeFullscreen(this)
        // Without a client, the activity sets no content and returns here.
        val xtream = makeXtreamOrRedirect(this) ?: return
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize().background(Color(0xFF050505))) {
                    // Each click builds a MovieDetailOpener for that movie and invokes it at once.
                    MoviesScreen(xtream) { MovieDetailOpener(this, it, xtream)() }
                }
            }
        }
    }
}

@Composable
fun MoviesScreen(xtream: XtreamClient, onClick: (VodStream) -> Unit) {
    val ctx = LocalContext.current
    var loading by remember { mutableStateOf(true) }
    // The memory or disk catalogue paints first; the network answer replaces it when not empty.
    LaunchedEffect(Unit) {
        // The disk cache is read only when memory holds nothing, and restored only if the read
        // returned a value.
        if (!InMemoryCatalog.isLoaded()) withContext(Dispatchers.IO) { readCachedCatalog(ctx) }?.let { restoreCachedCatalog(it) }
        // Both requests start together on IO and are awaited as a pair, so the slower one sets the
        // wait.
        val (m, c) = withContext(Dispatchers.IO) {
            val m = async { fetchVodStreamsOrEmpty(xtream) }
            val c = async { fetchVodCategoriesOrEmpty(xtream) }
            m.await() to c.await()
        }
        // Without categories the adult split would see none, so the known ones are kept.
        if (m.isNotEmpty()) applyVodCatalog(m, c.ifEmpty { InMemoryCatalog.vodCategories.value })
        // Cleared even when the fetch gave no movies, so the screen stops showing the loading
        // text.
        loading = false
    }
    val hiddenCats = HiddenStore.hiddenCats(ctx, HiddenStore.Kind.VOD)
    // derivedStateOf re-runs the filter when state read by visibleMovies changes, rather than on
    // every recomposition.
    val movies by remember { derivedStateOf { InMemoryCatalog.visibleMovies().filterNot { AdultFilter.titleLooksAdult(it.name) } } }
    // The chips leave out adult categories and those hidden for VOD.
    val cats = InMemoryCatalog.vodCategories.value.filter { it.id !in InMemoryCatalog.adultMovieCatIds.value && it.id !in hiddenCats }
    PosterGridScreen("Films", "🎬", NavRoute.MOVIES, "film", movies, cats, loading,
        { it.categoryId }, { it.name }, MoviesGridStreamIdKey) { MovieTile(it, xtream, onClick) }
}

/** Posters per page; a var so the tests can page the small stand-in catalogue. */
internal var gridPageSize = 60

/**
 * Page with the nav bar, a search field, category chips ("Tous" first) and a paged poster grid;
 * also the series page.
 */
@Composable
internal fun <T> PosterGridScreen(
    title: String,
    icon: String,
    navRoute: NavRoute,
    noun: String,
    all: List<T>,
    categories: List<Category>,
    loading: Boolean,
    categoryOf: (T) -> String?,
    nameOf: (T) -> String,
    key: (T) -> Any,
    tile: @Composable (T) -> Unit,
) {
    var query by remember(MoviesGridSearchQueryState)
    var cat by remember { mutableStateOf<String?>(null) }
    val page = remember { mutableStateOf(1) }
    // The remote starts on the chips ("Tous"), once: not again when the row scrolls back in.
    val chipsFocus = remember { FocusRequester() }
    var focusedOnce by remember { mutableStateOf(false) }
    // Recomputed only when the list, chip or query changes. The query is trimmed and lowercased,
    // and an empty query matches every name: "  dune " finds "DUNE Part Two".
    val filtered = remember(all, cat, query) {
        val q = query.trim().lowercase()
        all.filter { (cat == null || categoryOf(it) == cat) && nameOf(it).lowercase().contains(q) }
    }
    // Page 2 at the default size shows the first 120 matches, and take copes with fewer.
    val shown = filtered.take(page.value * gridPageSize)
    TvLazyVerticalGrid(
        columns = TvGridCells.Adaptive(140.dp),
        modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item(key = "header", span = MoviesGridFullSpan) {
            // The count ends in "s" only above one: "0 film", "1 film", "5 films".
            PageHeader(
                title = title,
                subtitle = if (loading && all.isEmpty()) "Chargement du catalogue…" else "${filtered.size} $noun" + if (filtered.size > 1) "s" else "",
                icon = icon,
                trailing = { GridSearchField(query) { query = it; page.value = 1 } },
                navRoute = navRoute,
            )
        }
        item(key = "categories", span = MoviesGridFullSpan) {
            LazyRow(Modifier.focusRequester(chipsFocus), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                item { TabChip("Tous", cat == null) { cat = null; page.value = 1 } }
                rowItems(categories, key = { it.id }) { c -> TabChip(c.name, cat == c.id) { cat = c.id; page.value = 1 } }
            }
            // focusedOnce lives outside this item. When the row scrolls away and back, the effect
            // runs again but no longer asks for focus.
            LaunchedEffect(Unit) { if (!focusedOnce) { focusedOnce = true; chipsFocus.requestFocus() } }
        }
        // The caller's key keeps each tile's identity stable across pages and filter changes.
        items(shown, key = key) { tile(it) }
        // When nothing matches, the loading text shows while loading, and "Aucun résultat" shows
        // otherwise.
        if (filtered.isEmpty()) item(key = "empty", span = MoviesGridFullSpan) {
            Text(if (loading) "Chargement…" else "Aucun résultat", color = Color(0xFFAAAAAA), fontSize = 14.sp)
        }
        // Present only while matches remain past the shown pages; LoadMoreItem receives the page
        // state.
        if (shown.size < filtered.size) item(key = "more", span = MoviesGridFullSpan) { LoadMoreItem(page) }
    }
}

@Composable
internal fun GridSearchField(value: String, modifier: Modifier = Modifier, hint: String = "Rechercher un titre…", onChange: (String) -> Unit) {
    var focused by remember { mutableStateOf(false) }
    // Focus thickens the border to 2 dp and turns it blue.
    Box(
        modifier.width(300.dp)
            .onFocusChanged { focused = it.isFocused }
            .background(Color(0x22FFFFFF), RoundedCornerShape(10.dp))
            .border(if (focused) 2.dp else 1.dp, if (focused) Color(0xFF1A8FFF) else Color(0x33FFFFFF), RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp)
    ) {
        // A single-line field; the hint appears only while the value is empty.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            textStyle = TextStyle(color = Color.White, fontSize = 14.sp),
            singleLine = true,
            cursorBrush = SolidColor(Color(0xFF1A8FFF)),
            decorationBox = { inner ->
                if (value.isEmpty()) Text(hint, color = Color(0xFF888888), fontSize = 13.sp)
                inner()
            }
        )
    }
}
