package com.dalnorel.androidtv

import androidx.tv.foundation.lazy.grid.TvGridItemSpan
import androidx.tv.foundation.lazy.grid.TvLazyGridItemSpanScope

internal class LiveItemSpanLookup(
    private val span: (TvLazyGridItemSpanScope, LiveStream) -> TvGridItemSpan,
    private val items: List<LiveStream>,
) : (TvLazyGridItemSpanScope, Int) -> TvGridItemSpan {
    /**
     * Adapts an item span function to the index-based form; scope passes through unchanged.
     */
    override fun invoke(scope: TvLazyGridItemSpanScope, index: Int): TvGridItemSpan = span(scope, items[index])
}
