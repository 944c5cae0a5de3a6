package com.dalnorel.androidtv

/**
 * Keys a stream by streamId; streams sharing an id get equal keys.
 */
internal object LiveStreamIdKey : (LiveStream) -> Int {
    override fun invoke(ch: LiveStream): Int = ch.streamId
}
