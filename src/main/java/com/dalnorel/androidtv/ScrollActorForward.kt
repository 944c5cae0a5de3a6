package com.dalnorel.androidtv

import androidx.compose.foundation.gestures.animateScrollBy

private suspend fun scrollActorForward(scrollState: androidx.compose.foundation.ScrollState) {
    // Fixed 260-pixel step; keep equal to scrollActorBack for symmetric movement.
    scrollState.animateScrollBy(260f)
}
