package com.dalnorel.androidtv

import androidx.compose.runtime.MutableState

private class SeriesSeasonSelect(
    private val idx: Int,
    private val selectedSeasonIdx: MutableState<Int>
) : Function0<Unit> {
    /**
     * Selects the season at idx; the caller keeps idx within the seasons.
     */
    override fun invoke() {
        selectedSeasonIdx.value = idx
    }
}
