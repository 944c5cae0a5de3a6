package com.dalnorel.androidtv

/**
 * Captures the item, so a cell's click callback takes no argument.
 */
private class SeriesClickAction(private val onClick: (SeriesItem) -> Unit, private val s: SeriesItem) : () -> Unit {

    override fun invoke() {
        onClick(s)

    }

}
