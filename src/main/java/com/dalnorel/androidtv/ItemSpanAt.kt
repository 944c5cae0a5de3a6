/*
 * Turns a per-item span function into the index-based span callback a TV lazy grid takes, reading
 * the item from the list.
 */
package com.dalnorel.androidtv

import androidx.tv.foundation.lazy.grid.TvGridItemSpan
import androidx.tv.foundation.lazy.grid.TvLazyGridItemSpanScope

class ItemSpanAt(
    private val span: (TvLazyGridItemSpanScope, Any) -> TvGridItemSpan,
    private val items: List<Any>,
) : (TvLazyGridItemSpanScope, Int) -> TvGridItemSpan {
    override fun invoke(scope: TvLazyGridItemSpanScope, index: Int): TvGridItemSpan =
        span(scope, items[index])
}
