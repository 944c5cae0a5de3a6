package com.dalnorel.androidtv

import androidx.compose.runtime.Composable

@Composable
fun SeriesTile(series: SeriesItem, xtream: XtreamClient, onClick: (SeriesItem) -> Unit) {}
