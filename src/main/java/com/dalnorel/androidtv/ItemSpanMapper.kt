package com.dalnorel.androidtv

import androidx.tv.foundation.lazy.grid.TvGridItemSpan
import androidx.tv.foundation.lazy.grid.TvLazyGridItemSpanScope

/** Maps a grid index to the span of the item at that index. */
class ItemSpanMapper(
    val delegate: (TvLazyGridItemSpanScope, Any) -> TvGridItemSpan,
    val list: List<Any>,
) : (TvLazyGridItemSpanScope, Int) -> TvGridItemSpan {
    /**
     * The scope is passed unchanged so the delegate can size spans against the grid's line limits;
     * the index must lie within the list.
     */
    override fun invoke(scope: TvLazyGridItemSpanScope, index: Int): TvGridItemSpan = delegate(scope, list[index])
}
