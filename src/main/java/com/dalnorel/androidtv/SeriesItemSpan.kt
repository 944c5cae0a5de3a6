package com.dalnorel.androidtv

import androidx.tv.foundation.lazy.grid.TvGridItemSpan
import androidx.tv.foundation.lazy.grid.TvLazyGridItemSpanScope

internal object SeriesItemSpan : (TvLazyGridItemSpanScope) -> TvGridItemSpan {
    /**
     * Spans the full row width, whatever the current column count is.
     */
    override fun invoke(scope: TvLazyGridItemSpanScope) = TvGridItemSpan(scope.maxLineSpan)

}
