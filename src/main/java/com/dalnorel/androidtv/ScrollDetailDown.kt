package com.dalnorel.androidtv

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy

/** Scroll the detail panel down. */
private suspend fun scrollDetailDown(scrollState: ScrollState) {
    // A positive delta moves toward the end, 260 pixels per call, animated.
    scrollState.animateScrollBy(260f)
}
