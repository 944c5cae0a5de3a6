package com.dalnorel.androidtv

import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

@Composable
fun GuideChannelRow(
    ch: GuideChannel,
    isCurrent: Boolean,
    xtream: XtreamClient,
    focusRequester: FocusRequester?,
    onPick: () -> Unit,
) {}
