/*
 * Draws the grid tile at an index. It looks up the series in the captured list, shows its name,
 * proxied cover and rating, and passes that series to the click callback.
 */
package com.dalnorel.androidtv

import androidx.compose.runtime.Composable
import androidx.tv.foundation.lazy.grid.TvLazyGridItemScope

class PlatformDetailItemContent(
    private val items: List<SeriesItem>,
    private val xtream: XtreamClient,
    private val onClickSeries: (SeriesItem) -> Unit
) {

    @Composable
    operator fun invoke(interval: TvLazyGridItemScope, index: Int) {
        // The index must fall within items, or the list lookup throws.
        val series: SeriesItem = items[index]
        GridPosterTile(
            series.name,
            xtream.proxiedImageUrl(series.cover),
            rating = series.rating,
            onClick = { onClickSeries(series) }
        )
    }
}
