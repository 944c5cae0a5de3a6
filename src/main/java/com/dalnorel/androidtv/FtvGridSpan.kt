/*
 * Turns an item-based span function into the index-based form a TV lazy grid takes, resolving each
 * index against the captured list.
 */
package com.dalnorel.androidtv

import androidx.tv.foundation.lazy.grid.TvGridItemSpan
import androidx.tv.foundation.lazy.grid.TvLazyGridItemSpanScope

internal class FtvGridSpan(
    private val span: (TvLazyGridItemSpanScope, Any) -> TvGridItemSpan,
    private val items: List<Any>
) : (TvLazyGridItemSpanScope, Int) -> TvGridItemSpan {
    /**
     * The index must fall within items, or the list lookup throws.
     */
    override fun invoke(scope: TvLazyGridItemSpanScope, index: Int): TvGridItemSpan =
        span(scope, items[index])
}
