package com.dalnorel.androidtv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.tv.foundation.lazy.grid.TvLazyGridItemScope

@Composable
private fun TvLazyGridItemScope.MoviesGridItem(
    index: Int,
    items: List<VodStream>,
    xtream: XtreamClient,
    onClick: (VodStream) -> Unit
) {
    val stream = items[index]
    // Keyed on onClick and stream, so a slot that shows another stream gets a new click lambda.
    GridPosterTile(
        title = stream.name,
        posterUrl = xtream.proxiedImageUrl(stream.streamIcon),
        rating = stream.rating,
        onClick = remember(onClick, stream) { { onClick(stream) } }, kind = "movie", id = stream.streamId, ext = stream.containerExtension
    )
}
