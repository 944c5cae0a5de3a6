package com.dalnorel.androidtv

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.foundation.lazy.grid.TvGridCells
import androidx.tv.foundation.lazy.grid.TvLazyVerticalGrid
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Live TV : chaînes par catégorie, en grille ou en liste, avec recherche ; un clic ouvre le lecteur sur le bouquet affiché. */
class LiveActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeFullscreen(this)
        val xtream = makeXtreamOrRedirect(this) ?: return
        setContent { MaterialTheme { LiveScreen(xtream) { ch, shown, numbers -> openChannel(xtream, ch, shown, numbers) } } }
    }

    private fun openChannel(xtream: XtreamClient, ch: LiveStream, shown: List<LiveStream>, numbers: Map<Int, Int>) {
        startActivity(Intent(this, PlayerActivity::class.java)
            .putExtra(PlayerActivity.EXTRA_URL, xtream.liveUrl(ch.streamId))
            .putExtra(PlayerActivity.EXTRA_TITLE, ch.name)
            .putExtra(PlayerActivity.EXTRA_POSTER, xtream.proxiedImageUrl(ch.streamIcon))
            .putExtra(PlayerActivity.EXTRA_LIVE_CHANNEL_IDS, shown.map { it.streamId }.toIntArray())
            .putExtra(PlayerActivity.EXTRA_LIVE_CHANNEL_NAMES, shown.map { it.name }.toTypedArray())
            .putExtra(PlayerActivity.EXTRA_LIVE_CHANNEL_LOGOS, shown.map { xtream.proxiedImageUrl(it.streamIcon) ?: "" }.toTypedArray())
            .putExtra(PlayerActivity.EXTRA_LIVE_CHANNEL_NUMS, shown.map { numbers[it.streamId] ?: 0 }.toIntArray())
            .putExtra(PlayerActivity.EXTRA_LIVE_CURRENT_INDEX, shown.indexOf(ch))
            .putExtra(PlayerActivity.EXTRA_SHOW_ZAP_INFO, true))
    }
}

@Composable
private fun LiveScreen(xtream: XtreamClient, onOpen: (LiveStream, List<LiveStream>, Map<Int, Int>) -> Unit) {
    val ctx = LocalContext.current
    var selectedCat by remember(calculation = LiveSelectedCatState)
    var query by remember(calculation = LiveSearchQueryState)
    var asList by remember(calculation = LiveAsListState)
    // Memory first (pre-warmed by the app), then the 30-min disk cache, then the panel.
    var loading by remember { mutableStateOf(InMemoryCatalog.liveChannels.value.isEmpty()) }
    LaunchedEffect(Unit) {
        if (!loading) return@LaunchedEffect
        val cached = withContext(Dispatchers.IO) { readLiveCache(ctx) }
        if (cached != null) setLiveLists(cached.channels, cached.categories) else {
            val channels = mutableStateOf(emptyList<LiveStream>())
            val cats = mutableStateOf(emptyList<Category>())
            loadLiveScreen(xtream, channels, cats, ctx)
            setLiveLists(channels.value, cats.value)
        }
        loading = false
    }
    HiddenStore.hiddenCats(ctx, HiddenStore.Kind.LIVE)
    val all = InMemoryCatalog.visibleChannels()
    // Numbers follow the whole non-adult list, so hiding or filtering never renumbers a channel.
    val safe = InMemoryCatalog.safeChannels.value
    val numbers = remember(safe) { safe.withIndex().associate { (i, c) -> c.streamId to i + 1 } }
    val cats = InMemoryCatalog.liveCategories.value
        .filter { it.id !in InMemoryCatalog.adultLiveCatIds.value && it.id !in HiddenStore.hiddenCatsLive.value }
    val shown = remember(all, selectedCat, query) {
        all.filter { (selectedCat == null || it.categoryId == selectedCat) && it.name.contains(query.trim(), ignoreCase = true) }
    }
    val onClick: (LiveStream, List<LiveStream>) -> Unit = { ch, list -> onOpen(ch, list, numbers) }
    Column(Modifier.fillMaxSize().background(Color(0xFF050505))) {
        PageHeader("Live TV", if (loading) "Chargement des chaînes…" else "${shown.size} chaîne(s)", "📺", trailing = {
            Box(Modifier.width(280.dp)) { LoginField("Rechercher une chaîne", query, { query = it }) }
            Spacer(Modifier.width(12.dp))
            NavPillCompact(if (asList) "▦ Grille" else "☰ Liste") { asList = !asList }
        }, navRoute = NavRoute.LIVE)
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 36.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            TabChip("Toutes", selectedCat == null) { selectedCat = null }
            cats.forEach { c -> TabChip(c.name, selectedCat == c.id) { selectedCat = c.id } }
        }
        val inner = Modifier.fillMaxSize().padding(horizontal = 36.dp, vertical = 12.dp)
        if (!loading && shown.isEmpty()) {
            Text("Aucune chaîne", color = Color(0xFFAAAAAA), fontSize = 14.sp, modifier = inner)
        } else if (asList) {
            LazyColumn(inner, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val row = LiveChannelItem(shown, xtream, numbers, onClick, shown)
                items(shown.size, key = LiveKeyAt(shown)) { row(this, it) }
            }
        } else {
            TvLazyVerticalGrid(TvGridCells.Adaptive(200.dp), inner,
                verticalArrangement = Arrangement.spacedBy(16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                val tile = LiveGridItemContent(shown, xtream, numbers, onClick, shown)
                items(shown.size, key = LiveKeyAt(shown)) { tile(this, it) }
            }
        }
    }
}
