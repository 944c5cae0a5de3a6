package com.dalnorel.androidtv

import androidx.compose.runtime.Composable

@Composable
fun MovieDetailScreen(
    movieId: Int,
    title: String,
    posterUrl: String?,
    onPlay: () -> Unit,
    onBack: () -> Unit,
    onFavorite: () -> Unit,
    isFavorite: Boolean,
    resumePositionMs: Long,
    onDownload: () -> Unit,
    onTmdbLoaded: (TmdbClient.TmdbDetails?) -> Unit,
) {}
