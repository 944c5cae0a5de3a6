/*
 * Click callback that passes its stored series item to the series handler.
 */
package com.dalnorel.androidtv

internal class SeriesClickHandler(
    private val onClickSeries: (SeriesItem) -> Unit,
    private val s: SeriesItem,
) : Function0<Unit> {
    override fun invoke() { onClickSeries(s) }
}
