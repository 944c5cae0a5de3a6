/*
 * Maps a VodStream to its integer streamId.
 */
package com.dalnorel.androidtv

internal object MoviesGridStreamIdKey : Function1<VodStream, Int> {
    override fun invoke(stream: VodStream): Int = stream.streamId
}
