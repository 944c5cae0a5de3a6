package com.dalnorel.androidtv

import androidx.tv.foundation.lazy.grid.TvGridItemSpan
import androidx.tv.foundation.lazy.grid.TvLazyGridItemSpanScope

/**
 * Adapts a per-entry span function to the index-based form the grid expects. The index must be
 * within items.
 */
private class FavoritesItemSpan(
    private val span: (TvLazyGridItemSpanScope, com.dalnorel.androidtv.FavoriteEntry) -> TvGridItemSpan,
    private val items: List<com.dalnorel.androidtv.FavoriteEntry>,
) : (TvLazyGridItemSpanScope, Int) -> TvGridItemSpan {
    override fun invoke(scope: TvLazyGridItemSpanScope, index: Int): TvGridItemSpan =
        span(scope, items[index])
}
