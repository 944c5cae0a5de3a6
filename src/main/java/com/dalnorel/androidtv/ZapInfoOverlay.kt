package com.dalnorel.androidtv

import androidx.compose.runtime.Composable

@Composable
fun ZapInfoOverlay(
    channelName: String,
    logoUrl: String?,
    streamId: Int,
    xc: XtreamClient,
    onDismiss: () -> Unit,
) {}
