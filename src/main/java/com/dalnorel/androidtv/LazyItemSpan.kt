/*
 * Turns a per-item grid span function into an index-based lookup, passing the span scope through
 * unchanged.
 */
package com.dalnorel.androidtv

import androidx.tv.foundation.lazy.grid.TvGridItemSpan
import androidx.tv.foundation.lazy.grid.TvLazyGridItemSpanScope

private class LazyItemSpan(private val span: (TvLazyGridItemSpanScope, Any?) -> TvGridItemSpan, private val items: List<Any?>) : (TvLazyGridItemSpanScope, Int) -> TvGridItemSpan {

    override fun invoke(scope: TvLazyGridItemSpanScope, index: Int) = span(scope, items[index])

}
