package com.dalnorel.androidtv

import androidx.compose.foundation.gestures.animateScrollBy

private suspend fun scrollActorBack(scrollState: androidx.compose.foundation.ScrollState) {
    // A negative delta scrolls back a fixed 260 pixels, matching scrollActorForward.
    scrollState.animateScrollBy(-260f)
}
