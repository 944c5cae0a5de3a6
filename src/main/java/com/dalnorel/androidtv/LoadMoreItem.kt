/*
 * Renders a load-more row whose action increments the shared page counter.
 */
package com.dalnorel.androidtv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.tv.foundation.lazy.grid.TvLazyGridItemScope

@Composable
internal fun TvLazyGridItemScope.LoadMoreItem(page: MutableState<Int>) {

    // Without keys, remember keeps the first action, bound to whichever page state was passed
    // first.
    val onLoadMore: () -> Unit = remember { LoadMorePageAction(page) }

    LoadMoreRow(onLoadMore)

}
