/*
 * Keys each list row by the seriesId at that index in the current state.
 */
package com.dalnorel.androidtv

import androidx.compose.runtime.MutableState

internal class SeriesListKey(
    private val seriesState: MutableState<List<SeriesItem>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = seriesState.value[index].seriesId
}
