package com.dalnorel.androidtv

import androidx.tv.foundation.lazy.grid.TvGridItemSpan
import androidx.tv.foundation.lazy.grid.TvLazyGridItemSpanScope

/**
 * Adapts a per-stream span function to the index-based form the grid calls; an out-of-range index
 * throws.
 */
private class MoviesGridItemsSpanAt(
    private val span: (TvLazyGridItemSpanScope, VodStream) -> TvGridItemSpan,
    private val items: List<VodStream>
) : Function2<TvLazyGridItemSpanScope, Int, TvGridItemSpan> {
    override fun invoke(scope: TvLazyGridItemSpanScope, index: Int): TvGridItemSpan {
        return span(scope, items[index])
    }
}
