package com.dalnorel.androidtv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/** Séries : même page que les films ; un clic ouvre la fiche de la série. */
class SeriesActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeFullscreen(this)
        val xtream = makeXtreamOrRedirect(this) ?: return
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize().background(Color(0xFF050505))) {
                    SeriesScreen(xtream) { SeriesDetailOpener(this, it, xtream)() }
                }
            }
        }
    }
}

@Composable
fun SeriesScreen(xtream: XtreamClient, onClick: (SeriesItem) -> Unit) {
    val ctx = LocalContext.current
    var loading by remember { mutableStateOf(true) }
    LaunchedEffect(Unit) {
        if (!InMemoryCatalog.isLoaded()) withContext(Dispatchers.IO) { readCachedCatalog(ctx) }?.let { restoreCachedCatalog(it) }
        val (s, c) = withContext(Dispatchers.IO) {
            val s = async { fetchSeriesOrEmpty(xtream) }
            val c = async { fetchSeriesCategoriesOrEmpty(xtream) }
            s.await() to c.await()
        }
        if (s.isNotEmpty()) storeSeries(s, c.ifEmpty { InMemoryCatalog.seriesCategories.value })
        loading = false
    }
    val hiddenCats = HiddenStore.hiddenCats(ctx, HiddenStore.Kind.SERIES)
    val series by remember { derivedStateOf { InMemoryCatalog.visibleSeries().filterNot { AdultFilter.titleLooksAdult(it.name) } } }
    val cats = InMemoryCatalog.seriesCategories.value.filter { it.id !in InMemoryCatalog.adultSeriesCatIds.value && it.id !in hiddenCats }
    PosterGridScreen("Séries", "📺", NavRoute.SERIES, "série", series, cats, loading,
        { it.categoryId }, { it.name }, SeriesIdOf) { SeriesTile(it, xtream, onClick) }
}
