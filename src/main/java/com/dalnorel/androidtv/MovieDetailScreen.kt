/*
 * MovieDetailScreen fetches TMDB details for the title on the IO dispatcher and reports them to
 * the caller. It then passes them, along with its play, favorite and download chips, to
 * DetailScreenLayout. The layout draws whatever the details contain and hides each empty row.
 * Details and loading state are remembered per movieId, so a new id starts over with no details
 * and the loading text. Once loading ends, the button row is asked for focus, and DPAD up or down
 * scrolls the page whenever focus cannot move further. Cast tiles open ActorActivity; trailer and
 * video tiles open TrailerActivity.
 */
package com.dalnorel.androidtv

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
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
 * Callback that does nothing when invoked; one shared instance.
 */
private object MovieDetailScreenNoOp : () -> Unit { override fun invoke() {} }

/**
 * Shared callback that does nothing when invoked; one instance serves every use.
 */
private object DetailScreenLayoutNoOp : () -> Unit { override fun invoke() {} }

/** Fetch TMDB movie details by title, then clear the loading flag. */
private suspend fun loadMovieDetails(
    title: String,
    details: MutableState<TmdbClient.TmdbDetails?>,
    loading: MutableState<Boolean>
) {
    // Details are set before loading is cleared, so a reader seeing false already has the result.
    details.value = TmdbClient.fetchDetails(title, "movie")
    // A null fetch also ends loading, and the layout then shows the no-info text instead of the
    // facts.
    loading.value = false
}

/** Scroll the detail panel down. */
private suspend fun scrollDetailDown(scrollState: ScrollState) {
    // A positive delta moves toward the end, 260 pixels per call, animated.
    scrollState.animateScrollBy(260f)
}

/** Scroll the detail panel up. */
private suspend fun scrollDetailUp(scrollState: ScrollState) {
    // A negative delta moves toward the top, 260 pixels per call, animated.
    scrollState.animateScrollBy(-260f)
}

/** Fiche film : infos TMDB, lecture avec reprise, favori, téléchargement. */
@Composable
fun MovieDetailScreen(
    movieId: Int,
    title: String,
    posterUrl: String?,
    onPlay: () -> Unit,
    onBack: () -> Unit,
    onFavorite: () -> Unit = MovieDetailScreenNoOp,
    isFavorite: Boolean,
    resumePositionMs: Long,
    onDownload: () -> Unit = MovieDetailScreenNoOp,
    onTmdbLoaded: (TmdbClient.TmdbDetails?) -> Unit,
) {
    // Keyed on movieId, so another movie gets fresh null details and loading set back to true.
    val details = remember(movieId) { mutableStateOf<TmdbClient.TmdbDetails?>(null) }
    val loading = remember(movieId) { mutableStateOf(true) }
    // The caller reads isFavorite once; the label follows the toggles made here.
    var favorite by remember(isFavorite) { mutableStateOf(isFavorite) }
    // Restarts only when movieId changes; title is read but is not a key. onTmdbLoaded runs once
    // the IO block returns, and receives null when nothing was found.
    LaunchedEffect(movieId) {
        withContext(Dispatchers.IO) { loadMovieDetails(title, details, loading) }
        onTmdbLoaded(details.value)
    }
    // The play chip reads "Reprendre" when a resume position exists. The favorite chip calls
    // onFavorite first, then flips the local label. info carries the formatted resume position, or
    // stays empty so that the layout shows no extra line.
    DetailScreenLayout(title, posterUrl, details.value, loading.value, onBack, actions = {
        TabChip(if (resumePositionMs > 0) "▶ Reprendre" else "▶ Lecture", true, onPlay)
        TabChip(if (favorite) "★ Retirer des favoris" else "☆ Ajouter aux favoris", favorite) { onFavorite(); favorite = !favorite }
        TabChip("📥 Télécharger", false, onDownload)
    }, info = if (resumePositionMs > 0) "Reprise à ${formatPosition(resumePositionMs)}" else "")
}

/** 754 000 ms gives "12:34", an hour or more "1:02:03". */
private fun formatPosition(ms: Long): String {
    // Milliseconds are truncated to whole seconds, and the short form does not pad the minutes: 65
    // 400 ms gives "1:05".
    val s = ms / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/**
 * Used by the trailer chip and by each bonus video tile; the id reaches TrailerActivity as its
 * EXTRA_VIDEO_ID extra.
 */
internal fun openTrailer(ctx: Context, videoId: String) =
    ctx.startActivity(Intent(ctx, TrailerActivity::class.java).putExtra(TrailerActivity.EXTRA_VIDEO_ID, videoId))

/**
 * Page shared by the movie and series details: TMDB backdrop, poster, facts and overview, the
 * caller's buttons then trailer and back, [below] (the series' seasons), cast, videos and similar
 * titles. DPAD up/down past the last focusable element scrolls the page.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun DetailScreenLayout(
    title: String,
    posterUrl: String?,
    details: TmdbClient.TmdbDetails?,
    loading: Boolean,
    onBack: () -> Unit,
    actions: @Composable () -> Unit,
    info: String = "",
    below: @Composable () -> Unit = {},
) {
    val ctx = LocalContext.current
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    // Attached to the FlowRow of buttons further down. requestFocus can throw when the requester
    // is not attached, and the effect that follows catches and drops that case.
    val firstAction = remember { FocusRequester() }
    // Once loaded, the first button (play for a movie) takes the focus.
    LaunchedEffect(loading) { if (!loading) try { firstAction.requestFocus() } catch (_: Exception) {} }
    Box(Modifier.fillMaxSize()) {
        // Uses the TMDB backdrop first and the catalogue poster as a fallback, so the page has a
        // background while details load.
        AsyncImage(model = details?.backdrop ?: posterUrl, contentDescription = null,
            contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        // Lays a dark veil over the image, most opaque on the left where the text sits and lighter
        // toward the right.
        Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(Color(0xF2050505), Color(0xCC050505), Color(0x88050505)))))
        Column(
            Modifier.fillMaxSize().verticalScroll(scroll).onKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) false
                else when (e.key) {
                    // Only key-down events count. Focus moves first, and the page scrolls only
                    // when nothing focusable lies in that direction. Up and down are consumed
                    // either way, while other keys pass on.
                    Key.DirectionDown -> { if (!focus.moveFocus(FocusDirection.Down)) scope.launch { scrollDetailDown(scroll) }; true }
                    Key.DirectionUp -> { if (!focus.moveFocus(FocusDirection.Up)) scope.launch { scrollDetailUp(scroll) }; true }
                    else -> false
                }
            }.padding(horizontal = 48.dp, vertical = 32.dp)
        ) {
            Row {
                // Reverses the backdrop's order: the caller's poster wins, and TMDB's poster fills
                // in only when none was passed.
                AsyncImage(model = posterUrl ?: details?.poster, contentDescription = title, contentScale = ContentScale.Crop,
                    modifier = Modifier.width(200.dp).aspectRatio(2f / 3f).clip(RoundedCornerShape(10.dp)).background(Color(0xFF111111)))
                Spacer(Modifier.width(32.dp))
                Column(Modifier.weight(1f)) {
                    Text(title, color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Black, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // Shown only when TMDB gives a non-blank original title that differs from the
                    // displayed one.
                    if (details != null && details.originalTitle.isNotBlank() && details.originalTitle != title) {
                        Text(details.originalTitle, color = Color(0xFFAAAAAA), fontSize = 14.sp)
                    }
                    Spacer(Modifier.height(8.dp))
                    // listOfNotNull drops blank, zero or missing facts. A runtime of 135 minutes
                    // gives "2 h 15", 60 gives "1 h 00" and 45 gives "45 min"; the rating keeps
                    // one decimal.
                    val facts = listOfNotNull(
                        details?.year?.takeIf { it.isNotBlank() },
                        details?.runtime?.takeIf { it > 0 }?.let { if (it >= 60) "${it / 60} h ${"%02d".format(it % 60)}" else "$it min" },
                        details?.rating?.takeIf { it > 0 }?.let { "★ %.1f".format(it) },
                        details?.genres?.takeIf { it.isNotEmpty() }?.joinToString(" · "),
                    )
                    // Loading wins over the other cases. After loading, a null result gives the
                    // no-info text, and any other result gives its facts, which may be an empty
                    // string.
                    Text(
                        when {
                            loading -> "Chargement des infos…"
                            details == null -> "Pas d'infos TMDB pour ce titre."
                            else -> facts.joinToString("  •  ")
                        },
                        color = Color(0xFFCCCCCC), fontSize = 15.sp
                    )
                    // An extra line from the caller, such as the resume position; a blank value
                    // means no line.
                    if (info.isNotBlank()) Text(info, color = Color(0xFF1A8FFF), fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(12.dp))
                    // The check rules out null details, which is what lets the next line use !!.
                    if (!details?.overview.isNullOrBlank()) {
                        Text(details!!.overview, color = Color(0xFFE0E0E0), fontSize = 15.sp)
                        Spacer(Modifier.height(16.dp))
                    }
                    // Chips wrap onto more lines when needed, in this order: the caller's actions,
                    // the trailer when TMDB has a key, then back.
                    FlowRow(Modifier.focusRequester(firstAction), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        actions()
                        details?.trailerKey?.let { key -> TabChip("🎬 Bande-annonce", false) { openTrailer(ctx, key) } }
                        TabChip("← Retour", false, onBack)
                    }
                }
            }
            // Caller content goes between the header block and the TMDB rows; it is empty by
            // default.
            below()
            // Each TMDB row is built only when its list is non-empty, so a missing section leaves
            // no title behind.
            if (details != null && details.cast.isNotEmpty()) {
                DetailRow("Casting") {
                    details.cast.forEach { c ->
                        Box(Modifier.width(110.dp)) {
                            // Opens ActorActivity with this cast member's id.
                            GridPosterTile(title = c.name, posterUrl = c.profile, onClick = {
                                ctx.startActivity(Intent(ctx, ActorActivity::class.java).putExtra(ActorActivity.EXTRA_ACTOR_ID, c.id))
                            })
                        }
                    }
                }
            }
            if (details != null && details.bonusVideos.isNotEmpty()) {
                DetailRow("Vidéos") {
                    // The subtitle is empty, so these tiles show only the title line.
                    details.bonusVideos.forEach { v -> VideoTile(v.thumbnail, v.title, "") { openTrailer(ctx, v.key) } }
                }
            }
            if (details != null && details.similar.isNotEmpty()) {
                DetailRow("Titres similaires") {
                    details.similar.forEach { s ->
                        Box(Modifier.width(120.dp)) { GridPosterTile(title = s.title, posterUrl = s.poster, onClick = DetailScreenLayoutNoOp) }
                    }
                }
            }
        }
    }
}

/** A titled row of tiles that scrolls sideways. */
@Composable
internal fun DetailRow(label: String, tiles: @Composable () -> Unit) {
    Spacer(Modifier.height(24.dp))
    Text(label, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(10.dp))
    // The padding leaves room for the focused tile's zoom.
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(6.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) { tiles() }
}

/** 16:9 thumbnail of a YouTube video with its title and, if any, a second line (the channel). */
@Composable
internal fun VideoTile(thumbnail: String, title: String, subtitle: String, onClick: () -> Unit) {
    // Drives the white border. When unfocused, a transparent border of the same width keeps the
    // tile from shifting.
    var focused by remember { mutableStateOf(false) }
    Column(Modifier.width(220.dp).onFocusChanged { focused = it.isFocused }.clickable(onClick = onClick)) {
        AsyncImage(model = thumbnail, contentDescription = title, contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(8.dp)).background(Color(0xFF111111))
                .border(3.dp, if (focused) Color.White else Color.Transparent, RoundedCornerShape(8.dp)))
        Spacer(Modifier.height(4.dp))
        Text("▶ $title", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // The second line appears only for a non-blank subtitle.
        if (subtitle.isNotBlank()) Text(subtitle, color = Color(0xFF999999), fontSize = 11.sp, maxLines = 1)
    }
}
