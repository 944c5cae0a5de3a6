/*
 * Adapts an item-based span function into the index-based form a TV lazy grid calls, looking up
 * the item at each index.
 */
package com.dalnorel.androidtv

import androidx.tv.foundation.lazy.grid.TvGridItemSpan
import androidx.tv.foundation.lazy.grid.TvLazyGridItemSpanScope

internal class AdultItemsSpan<T>(
    private val span: (TvLazyGridItemSpanScope, T) -> TvGridItemSpan,
    private val items: List<T>,
) : (TvLazyGridItemSpanScope, Int) -> TvGridItemSpan {
    override fun invoke(scope: TvLazyGridItemSpanScope, index: Int): TvGridItemSpan = span(scope, items[index])
}
