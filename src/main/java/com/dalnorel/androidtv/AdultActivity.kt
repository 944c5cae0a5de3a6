package com.dalnorel.androidtv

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

/** Espace 18+ : films, séries et chaînes adultes, derrière le code PIN d'AdultPinStore. */
class AdultActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeFullscreen(this)
        val xtream = makeXtreamOrRedirect(this) ?: return
        setContent {
            MaterialTheme {
                var unlocked by remember { mutableStateOf(AdultPinStore.sessionUnlocked) }
                Column(Modifier.fillMaxSize().background(Color(0xFF050505))) {
                    if (unlocked) AdultScreen(this@AdultActivity, xtream) else AdultPinGate { unlocked = true }
                }
            }
        }
    }
}

/** Sans PIN enregistré l'utilisateur en crée un ; sinon le PIN est vérifié. */
@Composable
private fun AdultPinGate(onUnlock: () -> Unit) {
    val ctx = LocalContext.current
    val creating = remember { !AdultPinStore.isSet(ctx) }
    var pin by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    PageHeader("18+", if (creating) "Crée un code PIN pour protéger cet espace" else "Espace protégé par code PIN", "🔞")
    Column(Modifier.width(420.dp).padding(36.dp)) {
        LoginField(if (creating) "Nouveau code PIN (4 chiffres)" else "Code PIN", pin,
            { pin = it.filter(Char::isDigit).take(4); error = null }, isPassword = true, autoFocus = true)
        Spacer(Modifier.height(12.dp))
        error?.let { Text(it, color = Color(0xFFFF5555), fontSize = 12.sp); Spacer(Modifier.height(8.dp)) }
        val enough = pin.length == 4
        LoginButton(if (creating) "Créer le PIN" else "Déverrouiller", enough) {
            if (creating && enough) AdultPinStore.set(ctx, pin)
            if (AdultPinStore.verify(ctx, pin)) onUnlock() else { error = if (creating) "Le PIN doit faire 4 chiffres" else "Code PIN incorrect"; pin = "" }
        }
    }
}

@Composable
private fun AdultScreen(activity: ComponentActivity, xtream: XtreamClient) {
    val movies = remember { mutableStateOf(emptyList<VodStream>()) }
    val series = remember { mutableStateOf(emptyList<SeriesItem>()) }
    val channels = remember { mutableStateOf(emptyList<LiveStream>()) }
    var loading by remember { mutableStateOf(true) }
    LaunchedEffect(Unit) { AdultScreenLoader(xtream, movies, series, channels).load(this); loading = false }
    var tab by remember(calculation = AdultScreenTabState)
    var asList by remember(calculation = AdultScreenAsListState)
    val m = movies.value
    val s = series.value
    val c = channels.value
    PageHeader("18+", if (loading) "Chargement…" else "Contenu réservé aux adultes", "🔞", trailing = {
        NavPillCompact(if (asList) "▦ Grille" else "☰ Liste") { asList = !asList }
    })
    Row(Modifier.padding(horizontal = 36.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        TabChip("Films (${m.size})", tab == "films") { tab = "films" }
        TabChip("Séries (${s.size})", tab == "series") { tab = "series" }
        TabChip("Chaînes (${c.size})", tab == "chaines") { tab = "chaines" }
    }
    val inner = Modifier.fillMaxSize().padding(horizontal = 36.dp, vertical = 12.dp)
    if (asList) LazyColumn(inner, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        when (tab) {
            "films" -> items(m.size, key = AdultMovieListKey(movies)) { AdultMovieItem(xtream, movies, activity, it) }
            "series" -> SeriesListItem(xtream, series, activity).let { row -> items(s.size, key = SeriesListKey(series)) { row(this, it) } }
            else -> AdultLiveChannelItem(c, xtream, activity, channels).let { row -> items(c.size, key = LiveKeyAt(c)) { row(this, it) } }
        }
    } else TvLazyVerticalGrid(TvGridCells.Adaptive(160.dp), inner,
        verticalArrangement = Arrangement.spacedBy(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        when (tab) {
            "films" -> MovieGridItem(m, xtream, activity).let { tile ->
                items(m.size, key = AdultItemsKey(MoviesGridStreamIdKey, m), contentType = AdultItemsContentType(AdultItemsNoContentType, m)) { tile(this, it) } }
            "series" -> SeriesGridItem(s, xtream, activity).let { tile ->
                items(s.size, key = AdultItemsKey(SeriesIdOf, s), contentType = AdultItemsContentType(AdultItemsNoContentType, s)) { tile(this, it) } }
            else -> AdultScreenItemContent(c, xtream, activity, channels).let { tile ->
                items(c.size, key = AdultScreenItemsKey(replayStreamIdKey, c), contentType = AdultScreenItemsContentType(AdultScreenItemsNoContentType, c)) { tile(this, it) } }
        }
    }
}
