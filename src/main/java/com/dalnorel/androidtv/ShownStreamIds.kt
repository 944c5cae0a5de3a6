package com.dalnorel.androidtv

internal class ShownStreamIds(private val shown: List<LiveStream>) : (Int) -> Int {
    /**
     * Index must lie within shown; otherwise IndexOutOfBoundsException is thrown.
     */
    override fun invoke(index: Int): Int = shown[index].streamId
}
