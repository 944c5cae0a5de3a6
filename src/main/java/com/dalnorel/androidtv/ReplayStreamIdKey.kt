/*
 * Keys each live stream by its stream id, so list identity follows stream ids.
 */
package com.dalnorel.androidtv

internal val replayStreamIdKey: (LiveStream) -> Int = { it.streamId }
