package com.dalnorel.androidtv

/**
 * Keys must be unique; duplicate stream ids make the lazy list throw.
 */
private val LiveStreamKey: (LiveStream) -> Any = { it.streamId }
