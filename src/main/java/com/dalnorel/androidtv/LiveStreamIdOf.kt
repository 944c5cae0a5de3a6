package com.dalnorel.androidtv

internal object LiveStreamIdOf : (LiveStream) -> Any {
    /**
     * Same key as LiveKeyAt, the channel's streamId.
     */
    override fun invoke(c: LiveStream): Any = c.streamId
}
