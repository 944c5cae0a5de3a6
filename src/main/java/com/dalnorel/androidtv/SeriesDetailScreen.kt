package com.dalnorel.androidtv

import androidx.compose.runtime.Composable

@Composable
fun SeriesDetailScreen(
    client: XtreamClient,
    seriesId: Int,
    title: String,
    poster: String?,
    onPlay: (url: String, epTitle: String, seasonIndex: Int, episodeIndex: Int) -> Unit,
    onDownload: (url: String, epTitle: String) -> Unit,
    onBack: () -> Unit,
) {}
