/*
 * Suspends until the given scroll state has animated 260 pixels forward.
 */
package com.dalnorel.androidtv

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy

suspend fun animateProfilesScroll(scrollState: ScrollState) {
                    scrollState.animateScrollBy(260f)
                }
