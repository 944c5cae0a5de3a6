/*
 * Turns a per-series span lambda into the grid's index-based span function, passing the span scope
 * through unchanged.
 */
package com.dalnorel.androidtv

import androidx.tv.foundation.lazy.grid.TvGridItemSpan
import androidx.tv.foundation.lazy.grid.TvLazyGridItemSpanScope

class PlatformDetailItemSpan(
    private val span: (TvLazyGridItemSpanScope, SeriesItem) -> TvGridItemSpan,
    private val items: List<SeriesItem>
) : kotlin.jvm.functions.Function2<TvLazyGridItemSpanScope, Int, TvGridItemSpan> {

    /**
     * Throws if the index is outside items.
     */
    override fun invoke(scope: TvLazyGridItemSpanScope, index: Int) =
        span(scope, items[index])
}
