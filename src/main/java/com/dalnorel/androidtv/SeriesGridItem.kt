/*
 * Renders the series at a grid index as a poster tile whose click opens the series detail screen
 * through GridSeriesDetailOpener.
 */
package com.dalnorel.androidtv

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.tv.foundation.lazy.grid.TvLazyGridItemScope

class SeriesGridItem(
    private val items: List<SeriesItem>,
    private val xtream: XtreamClient,
    private val activity: ComponentActivity,
) {
    @Composable
    operator fun invoke(scope: TvLazyGridItemScope, index: Int) {
        // This indexes the list captured at construction, not a state re-read on each call as in
        // SeriesListItem.
        val s = items[index]
        // Unlike movies, no ext is passed; kind "series" with seriesId identifies the
        // tile.
        GridPosterTile(
            title = s.name,
            posterUrl = xtream.proxiedImageUrl(s.cover),
            rating = s.rating,
            onClick = GridSeriesDetailOpener(activity, s, xtream),
            kind = "series",
            id = s.seriesId,
        )
    }
}
