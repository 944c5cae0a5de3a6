package com.dalnorel.androidtv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun SeriesTile(series: SeriesItem, xtream: XtreamClient, onClick: (SeriesItem) -> Unit) {
    GridPosterTile(
        title = series.name,
        posterUrl = xtream.proxiedImageUrl(series.cover),
        rating = series.rating,
        onClick = remember(onClick, series) { SeriesClickHandler(onClick, series) }, kind = "series", id = series.seriesId
    )
}
