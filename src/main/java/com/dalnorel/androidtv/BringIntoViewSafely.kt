package com.dalnorel.androidtv

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester

@OptIn(ExperimentalFoundationApi::class)
private suspend fun bringIntoViewSafely(requester: BringIntoViewRequester) {
    // Any exception is swallowed, so callers never learn whether scrolling happened.
    try {
        requester.bringIntoView()
    } catch (_: Exception) {
    }
}
