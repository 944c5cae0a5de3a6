/*
 * Draws one row of a grid of stream tiles. Here items holds rows that are already chunked, and
 * Content renders row i as equal-weight tiles spaced 8dp apart. Each tile gets the proxied poster
 * URL and a WatchPartyStreamPick that forwards the picked stream to onPickContent.
 */
package com.dalnorel.androidtv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class WatchPartyRowItem(
    private val items: List<List<VodStream>>,
    private val xtream: XtreamClient?,
    private val onPickContent: (PartyContent) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(i: Int) {
        val row = items[i]
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // With a null client, the image URL is null and tapping does nothing, because
            // WatchPartyStreamPick returns early.
            row.forEach { stream ->
                WatchPartyContentTile(stream.name, xtream?.proxiedImageUrl(stream.streamIcon), Modifier.weight(1f), WatchPartyStreamPick(xtream, stream, onPickContent))
            }
            // Fill the rest of the 4-column row with empty cells
            repeat(4 - row.size) {
                // For example, a row of 3 streams adds 1 spacer, while a row of 4 or more adds
                // none, since repeat with a count of zero or less never runs.
                Box(Modifier.weight(1f))
            }
        }
    }
}
