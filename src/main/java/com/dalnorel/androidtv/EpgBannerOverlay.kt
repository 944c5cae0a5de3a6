package com.dalnorel.androidtv

import androidx.compose.runtime.Composable

@Composable
fun EpgBannerOverlay(
    visible: Boolean,
    name: String,
    logoUrl: String?,
    num: Int,
    streamId: Int,
    xc: XtreamClient,
) {}
