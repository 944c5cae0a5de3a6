package com.dalnorel.androidtv

import androidx.compose.runtime.Composable

@Composable
fun ChannelGuideOverlay(
    channels: List<GuideChannel>,
    initialIdx: Int,
    xc: XtreamClient,
    onSelect: (Int) -> Unit,
    onClose: () -> Unit,
) {}
