/*
 * Renders the movie at a grid index as a poster tile whose click opens that movie's detail screen.
 */
package com.dalnorel.androidtv

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.tv.foundation.lazy.grid.TvLazyGridItemScope

class MovieGridItem(
    private val items: List<VodStream>,
    private val xtream: XtreamClient,
    private val activity: ComponentActivity,
) {
    @Composable
    operator fun invoke(scope: TvLazyGridItemScope, index: Int) {
        val v = items[index]
        // Unlike series tiles, the container extension is passed along with kind and id.
        GridPosterTile(
            title = v.name,
            posterUrl = xtream.proxiedImageUrl(v.streamIcon),
            rating = v.rating,
            onClick = MovieDetailOpener(activity, v, xtream),
            kind = "movie",
            id = v.streamId,
            ext = v.containerExtension,
        )
    }
}
