/*
 * Span function for a TV lazy grid item.
 */
package com.dalnorel.androidtv

import androidx.tv.foundation.lazy.grid.TvGridItemSpan
import androidx.tv.foundation.lazy.grid.TvLazyGridItemSpanScope

internal object MoviesGridFullSpan : Function1<TvLazyGridItemSpanScope, TvGridItemSpan> {
    /**
     * Uses maxLineSpan so the item fills its whole row.
     */
    override fun invoke(scope: TvLazyGridItemSpanScope): TvGridItemSpan =
        TvGridItemSpan(scope.maxLineSpan)
}
