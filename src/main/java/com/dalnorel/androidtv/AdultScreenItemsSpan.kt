/*
 * Adapts a per-stream span function to the grid's index-based span callback by looking up
 * items[idx].
 */
package com.dalnorel.androidtv

import androidx.tv.foundation.lazy.grid.TvGridItemSpan
import androidx.tv.foundation.lazy.grid.TvLazyGridItemSpanScope

/**
 * Visible only within this file; an index outside items throws.
 */
private class AdultScreenItemsSpan(
    private val spanFn: (TvLazyGridItemSpanScope, LiveStream) -> TvGridItemSpan,
    private val items: List<LiveStream>,
) : (TvLazyGridItemSpanScope, Int) -> TvGridItemSpan {
    override fun invoke(scope: TvLazyGridItemSpanScope, idx: Int): TvGridItemSpan = spanFn(scope, items[idx])
}
