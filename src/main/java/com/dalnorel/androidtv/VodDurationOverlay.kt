package com.dalnorel.androidtv

import androidx.compose.runtime.Composable

@Composable
fun VodDurationOverlay(visible: Boolean, text: String) {}
