/*
 * Shows a banner at the top centre of the screen for the live channel, with its number, logo, name
 * and current programme, for as long as `visible` is true. The programme state is first filled
 * from `EpgLiveCache.get`, so an entry already in the cache appears at once.
 * `EpgBannerOverlayFetch` then runs on `Dispatchers.IO` each time the banner is shown and replaces
 * the state only when the fetch returns an entry. `LiveNowCard` takes that one entry and draws the
 * times and progress bar from its epoch-second bounds.
 */
package com.dalnorel.androidtv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Bandeau du direct en haut de l'écran, avec le contrôleur : numéro, logo, nom et programme en cours. */
@Composable
fun EpgBannerOverlay(
    visible: Boolean,
    name: String,
    logoUrl: String?,
    num: Int,
    streamId: Int,
    xc: XtreamClient,
) {
    // The state is remembered per `streamId`, so a channel change starts from that channel's cache
    // entry. Without the key, the previous channel's programme would stay on screen until the
    // fetch answered.
    val epg = remember(streamId) { mutableStateOf(EpgLiveCache.get(streamId)) }
    // Each showing refetches; the cache answers until the programme ends.
    LaunchedEffect(streamId, visible) {
        // The effect restarts whenever the channel or the visibility changes, but it only does
        // work while visible. The fetch object is invoked with the IO coroutine's scope, and it
        // leaves the state untouched when nothing comes back.
        if (visible) withContext(Dispatchers.IO) { EpgBannerOverlayFetch(xc, streamId, name, epg)(this) }
    }
    // This return must come after the `LaunchedEffect`, so the effect stays registered while
    // hidden and sees the switch to visible; a hidden banner emits no layout.
    if (!visible) return
    Box(Modifier.fillMaxSize().padding(24.dp)) {
        LiveNowCard(num, name, logoUrl, epg.value, Modifier.align(Alignment.TopCenter))
    }
}

/** Carte d'une chaîne live : numéro, logo, nom, programme en cours avec ses horaires et sa progression. */
@Composable
internal fun LiveNowCard(num: Int, name: String, logoUrl: String?, epg: EpgLiveCache.Entry?, modifier: Modifier) {
    // The formatter uses the device's default time zone and is rebuilt on each recomposition.
    // Epoch seconds are multiplied by 1000 below because `format` takes milliseconds: `startSec`
    // 72000 becomes 72 000 000 ms, which is "20:00" in a UTC zone.
    val hm = java.text.SimpleDateFormat("HH:mm", java.util.Locale.FRANCE)
    Row(
        modifier.width(640.dp)
            .background(Color(0xCC050505), RoundedCornerShape(10.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A number of zero or less drops the fixed 56 dp column, so the logo moves to the left
        // edge.
        if (num > 0) {
            Text("$num", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black,
                modifier = Modifier.width(56.dp))
        }
        AsyncImage(model = logoUrl, contentDescription = null, contentScale = ContentScale.Fit,
            modifier = Modifier.size(64.dp))
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            Text(name, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (epg != null) {
                Text(epg.title, color = Color(0xFFCCCCCC), fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Times and the bar appear only for a positive start and an end strictly after it;
                // an entry that fails the test still shows its title.
                if (epg.startSec > 0 && epg.endSec > epg.startSec) {
                    Text("${hm.format(epg.startSec * 1000)} – ${hm.format(epg.endSec * 1000)}",
                        color = Color(0xFF888888), fontSize = 12.sp)
                    Box(Modifier.padding(top = 6.dp).fillMaxWidth().height(4.dp).background(Color(0x33FFFFFF), RoundedCornerShape(2.dp))) {
                        // The fraction is computed from the clock at composition time, so the bar
                        // only advances when the card recomposes.
                        Box(Modifier.fillMaxWidth(epg.progress(System.currentTimeMillis() / 1000)).height(4.dp)
                            .background(Color(0xFF1A8FFF), RoundedCornerShape(2.dp)))
                    }
                }
            } else {
                // Shown while the state is still null, either because the cache had nothing for
                // this channel or because the fetch has not returned an entry.
                Text("Pas d'information de programme", color = Color(0xFF888888), fontSize = 13.sp)
            }
        }
    }
}
