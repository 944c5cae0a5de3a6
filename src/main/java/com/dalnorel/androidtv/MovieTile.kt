package com.dalnorel.androidtv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun MovieTile(movie: VodStream, xtream: XtreamClient, onClick: (VodStream) -> Unit) {
    // Keyed on onClick and movie, so a slot that shows another movie gets a new click handler.
    GridPosterTile(
        title = movie.name,
        posterUrl = xtream.proxiedImageUrl(movie.streamIcon),
        rating = movie.rating,
        onClick = remember(onClick, movie) { VodStreamClickHandler(onClick, movie) }, kind = "movie", id = movie.streamId, ext = movie.containerExtension
    )
}
