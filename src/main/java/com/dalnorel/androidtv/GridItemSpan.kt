/*
 * Maps a grid index to a span by looking up the stream at that index and passing it, with the span
 * scope, to the given function.
 */
package com.dalnorel.androidtv

import androidx.tv.foundation.lazy.grid.TvGridItemSpan
import androidx.tv.foundation.lazy.grid.TvLazyGridItemSpanScope

class GridItemSpan(
    private val span: (TvLazyGridItemSpanScope, VodStream) -> TvGridItemSpan,
    private val items: List<VodStream>,
) : Function2<TvLazyGridItemSpanScope, Int, TvGridItemSpan> {
    override fun invoke(scope: TvLazyGridItemSpanScope, index: Int): TvGridItemSpan =
        span.invoke(scope, items[index])
}
