/*
 * Draws a two-level, pill-shaped navigation bar for TV screens and launches an activity when one
 * of its entries is clicked. GlobalNavBar lays out the main row, plus a second row of extra
 * destinations while its local showMore flag is true. Each control keeps its own focused flag from
 * onFocusChanged and picks its colours from it, so the D-pad highlight needs no shared state.
 * Every click ends in open, which starts the target activity class.
 */
package com.dalnorel.androidtv

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.runtime.Composable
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
import androidx.tv.material3.Icon
import androidx.tv.material3.Text
import coil.compose.AsyncImage

/**
 * Barre de navigation globale.
 * Logo + Accueil + Films + Séries + Live TV + Replay + Guide TV + "+" + Recherche.
 * Le "+" déplie : Favoris · Historique · Téléchargements · Watch Party · Télécommande · 18+ · Profils · Réglages.
 */
@Composable
fun GlobalNavBar(current: NavRoute? = null) {
    val ctx = LocalContext.current
    // Held only by this composition, so the extra row starts hidden whenever the bar is composed
    // anew.
    var showMore by remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // A 999.dp corner radius is clamped to half the row height, so the ends are always full
        // semicircles: a row about 76dp tall (64dp logo plus 2×6dp padding) gets 38dp-radius ends.
        Row(
            modifier = Modifier
                .background(Color(0xCC050505), RoundedCornerShape(999.dp))
                .border(1.dp, Color(0x33FFFFFF), RoundedCornerShape(999.dp))
                .padding(horizontal = 18.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Logo officiel
            AsyncImage(
                model = backend("https://cdn.example/app-logo.png?v=4"),
                contentDescription = "DALNOREL Player",
                modifier = Modifier.height(64.dp).width(96.dp),
                contentScale = ContentScale.Fit
            )
            Spacer(Modifier.width(14.dp))
            // Only the pill whose route equals current is drawn as selected; with the default
            // null, no main pill is highlighted.
            NavPillCompact("Accueil", selected = current == NavRoute.HOME) { open(ctx, NativeHomeActivity::class.java) }
            Spacer(Modifier.width(4.dp))
            NavPillCompact("Films", selected = current == NavRoute.MOVIES) { open(ctx, MoviesActivity::class.java) }
            Spacer(Modifier.width(4.dp))
            NavPillCompact("Séries", selected = current == NavRoute.SERIES) { open(ctx, SeriesActivity::class.java) }
            Spacer(Modifier.width(4.dp))
            NavPillCompact("Live TV", selected = current == NavRoute.LIVE) { open(ctx, LiveActivity::class.java) }
            Spacer(Modifier.width(4.dp))
            NavPillCompact("Replay", selected = current == NavRoute.REPLAY) { open(ctx, ReplayActivity::class.java) }
            Spacer(Modifier.width(4.dp))
            NavPillCompact("Guide TV", selected = current == NavRoute.EPG) { open(ctx, EPGActivity::class.java) }
            Spacer(Modifier.width(8.dp))
            // Toggles rather than opens, so a second press hides the extra row again.
            NavPlusButton { showMore = !showMore }
            Spacer(Modifier.width(6.dp))
            NavSearchButton { open(ctx, SearchActivity::class.java) }
        }
        // The extra row is composed only while showMore is true, so its pills cannot take focus
        // when hidden.
        if (showMore) {
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier
                    .background(Color(0xCC050505), RoundedCornerShape(999.dp))
                    .border(1.dp, Color(0x33FFFFFF), RoundedCornerShape(999.dp))
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each extra entry clears showMore before launching, so the row is collapsed if
                // this composition is shown again. These pills never pass selected, so none is
                // ever highlighted.
                NavPillCompact("Favoris") { showMore = false; open(ctx, FavoritesActivity::class.java) }
                NavPillCompact("Historique") { showMore = false; open(ctx, HistoriqueActivity::class.java) }
                NavPillCompact("Téléch.") { showMore = false; open(ctx, DownloadsActivity::class.java) }
                NavPillCompact("Watch Party") { showMore = false; open(ctx, WatchPartyActivity::class.java) }
                NavPillCompact("Télécom.") { showMore = false; open(ctx, RemoteControlActivity::class.java) }
                NavPillCompact("18+") { showMore = false; open(ctx, AdultActivity::class.java) }
                NavPillCompact("Profils") { showMore = false; open(ctx, ProfilesActivity::class.java) }
                NavPillCompact("Réglages") { showMore = false; open(ctx, SettingsActivity::class.java) }
            }
        }
    }
}

/**
 * Builds an explicit Intent from the class alone, with no extras or flags.
 */
private fun open(ctx: Context, cls: Class<*>) { ctx.startActivity(Intent(ctx, cls)) }

@Composable
fun NavPillCompact(label: String, selected: Boolean = false, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    // Focus wins over selection: a focused pill that is also selected gets the blue background and
    // white text, not the white selected style.
    val bg = when { focused -> Color(0xFF1A8FFF); selected -> Color.White; else -> Color(0x33FFFFFF) }
    val fg = when { focused -> Color.White; selected -> Color.Black; else -> Color(0xFFEEEEEE) }
    // onFocusChanged sits before clickable because it reports the focus of the focus target that
    // follows it in the chain, here the one clickable adds.
    Box(modifier = Modifier.onFocusChanged { focused = it.isFocused }. clickable(onClick = onClick)
        .background(bg, RoundedCornerShape(20.dp)).border(if (focused) 2.dp else 0.dp, Color.White, RoundedCornerShape(20.dp))
        .padding(horizontal = 14.dp, vertical = 6.dp), contentAlignment = Alignment.TopStart) {
        // Selected and focused pills share the heavy weight, so only colour tells them apart.
        Text(text = label, color = fg, fontSize = 12.sp, fontWeight = if (selected || focused) FontWeight.Black else FontWeight.SemiBold)
    }
}

@Composable
fun NavPlusButton(onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    // Uses the same focus pattern as NavPillCompact: the circle turns blue with a 2dp white ring
    // only while focused.
    Box(modifier = Modifier.size(34.dp)
        .onFocusChanged { focused = it.isFocused }.clickable(onClick = onClick)
        .background(if (focused) Color(0xFF1A8FFF) else Color(0x33FFFFFF), CircleShape)
        .border(if (focused) 2.dp else 0.dp, Color.White, CircleShape),
        contentAlignment = Alignment.Center) {
        Text(text = "+", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Black)
    }
}

@Composable
fun NavSearchButton(onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    // Unlike the plus button, the search circle keeps a faint 1dp ring when unfocused and switches
    // to a 2dp solid white ring on focus.
    Box(modifier = Modifier.size(36.dp)
        .onFocusChanged { focused = it.isFocused }.clickable(onClick = onClick)
        .background(if (focused) Color(0xFF1A8FFF) else Color.White.copy(alpha = 0.15f), CircleShape)
        .border(if (focused) 2.dp else 1.dp, if (focused) Color.White else Color.White.copy(alpha = 0.25f), CircleShape),
        contentAlignment = Alignment.Center) {
        // The content description gives this icon-only button a spoken label for accessibility
        // services.
        Icon(imageVector = Icons.Rounded.Search, contentDescription = "Rechercher",
            modifier = Modifier.size(18.dp), tint = Color.White)
    }
}
