/*
 * Keys each list index by the stream id of the movie at that index when the key is asked for.
 */
package com.dalnorel.androidtv

import androidx.compose.runtime.MutableState

internal class AdultMovieListKey(
    private val movies: MutableState<List<VodStream>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = movies.value[index].streamId
}
