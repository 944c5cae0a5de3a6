package com.dalnorel.androidtv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.tv.foundation.lazy.grid.TvLazyGridItemScope

@Composable
private fun TvLazyGridItemScope.MoviesGridLoadMoreItem(
    page: MutableState<Int>
) {
    // remember keeps one lambda across recompositions; page is read at click time.
    LoadMoreRow(onClick = remember { { page.value += 1 } })
}
