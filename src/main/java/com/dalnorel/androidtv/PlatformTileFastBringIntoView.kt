/*
 * Asks the requester to scroll its item into view and ignores any exception the request throws.
 */
package com.dalnorel.androidtv

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester

@OptIn(ExperimentalFoundationApi::class)
suspend fun platformTileFastBringIntoView(bringIntoView: BringIntoViewRequester) {
    try {
        bringIntoView.bringIntoView()
    } catch (e: Exception) {
        // Ignore
    }
}
