package com.dalnorel.androidtv

import androidx.compose.runtime.MutableState

private class MoviesGridPageNext(
    private val page: MutableState<Int>
) : Function0<Unit> {
    /**
     * Advances by one page; writing the state recomposes everything that reads it.
     */
    override fun invoke() {
        page.value = page.value + 1
    }
}
