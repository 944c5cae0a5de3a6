package com.dalnorel.androidtv

import androidx.compose.runtime.Composable
import androidx.tv.foundation.lazy.grid.TvLazyGridItemScope

// Renders the poster tile of the history entry at the given grid index.
class HistoriqueItemContent(
    private val items: List<HistoryEntry>,
    private val activity: androidx.activity.ComponentActivity,
) {
    @Composable
    operator fun invoke(scope: TvLazyGridItemScope, index: Int) {
        // The index must fall within items, because this runs once per grid position.
        val e = items[index]
        // Each tile activates through its own entry, and its id, kind and ext identify that entry
        // to the tile.
        GridPosterTile(
            title = e.title,
            posterUrl = e.poster,
            onClick = HistoryOpenAction(e, activity),
            kind = e.kind,
            id = e.id,
            ext = e.ext,
        )
    }
}
