package com.dalnorel.androidtv

import androidx.compose.runtime.Composable

@Composable
fun MovieTile(movie: VodStream, xtream: XtreamClient, onClick: (VodStream) -> Unit) {}
