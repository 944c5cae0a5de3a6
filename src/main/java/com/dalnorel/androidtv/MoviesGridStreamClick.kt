package com.dalnorel.androidtv

/**
 * Binds one stream to the callback; every invoke passes that same stream.
 */
private class MoviesGridStreamClick(
    private val onClick: (VodStream) -> Unit,
    private val stream: VodStream
) : Function0<Unit> {
    override fun invoke() {
        onClick(stream)
    }
}
