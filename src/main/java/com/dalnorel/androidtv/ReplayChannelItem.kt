package com.dalnorel.androidtv

import androidx.compose.runtime.Composable

@Composable
fun ReplayChannelItem(channel: LiveStream, xtream: XtreamClient, isSelected: Boolean, onSelect: () -> Unit) {}
