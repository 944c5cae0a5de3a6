/*
 * Click callback that passes its stored stream to the movie handler.
 */
package com.dalnorel.androidtv

internal class VodStreamClickHandler(
    private val onClickMovie: (VodStream) -> Unit,
    private val stream: VodStream,
) : Function0<Unit> {
    override fun invoke() { onClickMovie(stream) }
}
