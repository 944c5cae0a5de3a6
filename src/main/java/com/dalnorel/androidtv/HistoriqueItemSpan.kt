package com.dalnorel.androidtv

import androidx.tv.foundation.lazy.grid.TvGridItemSpan
import androidx.tv.foundation.lazy.grid.TvLazyGridItemSpanScope

// Maps a grid index to the span of the history entry at that position.
class HistoriqueItemSpan(
    private val span: (TvLazyGridItemSpanScope, Any) -> TvGridItemSpan,
    private val items: List<HistoryEntry>,
) : (TvLazyGridItemSpanScope, Int) -> TvGridItemSpan {
    /**
     * The index must fall within items. The span function receives the entry, so the span depends
     * on the entry and not on its position.
     */
    override fun invoke(scope: TvLazyGridItemSpanScope, index: Int): TvGridItemSpan =
        span(scope, items[index])
}
