package com.dalnorel.androidtv

import androidx.compose.runtime.Composable

@Composable
fun ReplayProgramRow(
    program: ReplayDailyProgram,
    isPast: Boolean,
    isFocused: Boolean,
    onFocusChange: () -> Unit,
    onPlay: () -> Unit,
) {}
