package com.dalnorel.androidtv

import androidx.compose.runtime.Composable

@Composable
fun HomeScreen(
    xtream: XtreamClient,
    onPlayMovie: (VodStream) -> Unit,
    onPlaySeries: (SeriesItem) -> Unit,
    onOpenPlatform: (String) -> Unit,
    onVod: () -> Unit,
    onSeries: () -> Unit,
    onLive: () -> Unit,
    onSearch: () -> Unit,
    onFavoris: () -> Unit,
    onHistorique: () -> Unit,
    onReglages: () -> Unit,
    onReplay: () -> Unit,
    onEpg: () -> Unit,
    onDownloads: () -> Unit,
    onAdult: () -> Unit,
) {}
