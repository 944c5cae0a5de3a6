/*
 * Draws the poster tile for the grid cell at an index, with the image URL passed through the
 * client's proxy.
 */
package com.dalnorel.androidtv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.tv.foundation.lazy.grid.TvLazyGridItemScope

class GridItemContent(
    private val items: List<VodStream>,
    private val xtream: XtreamClient,
    private val onClickMovie: (VodStream) -> Unit,
) {
    @Composable
    operator fun invoke(scope: TvLazyGridItemScope, index: Int) {
        val stream = items[index]
        // Keyed on both callback and stream, so the click handler is rebuilt only when either
        // changes.
        val onClick = remember(onClickMovie, stream) { VodStreamClickHandler(onClickMovie, stream) }
        GridPosterTile(
            stream.name,
            xtream.proxiedImageUrl(stream.streamIcon),
            stream.rating,
            onClick,
        )
    }
}
