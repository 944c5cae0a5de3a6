package com.dalnorel.androidtv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.tv.foundation.lazy.grid.TvLazyGridItemScope

// Renders the poster tile of the history entry at the given grid index.
class HistoriqueItemContent(
    private val items: List<HistoryEntry>,
    private val activity: androidx.activity.ComponentActivity,
    private val onChange: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: TvLazyGridItemScope, index: Int) {
        // The index must fall within items, because this runs once per grid position.
        val e = items[index]
        // Each tile activates through its own entry, and its id, kind and ext identify that entry
        // to the tile.
        GridPosterTile(
            title = e.title,
            // Live entries show the channel's snapshot.
            posterUrl = e.snapshotUrl ?: e.poster,
            onClick = HistoryOpenAction(e, activity),
            kind = e.kind,
            id = e.id,
            ext = e.ext,
            menu = remember(e) { historyTileOptions(activity, e, onChange) },
        )
    }
}
