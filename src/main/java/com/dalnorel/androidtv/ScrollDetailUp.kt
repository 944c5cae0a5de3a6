package com.dalnorel.androidtv

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy

/** Scroll the detail panel up. */
private suspend fun scrollDetailUp(scrollState: ScrollState) {
    // A negative delta moves toward the top, 260 pixels per call, animated.
    scrollState.animateScrollBy(-260f)
}
