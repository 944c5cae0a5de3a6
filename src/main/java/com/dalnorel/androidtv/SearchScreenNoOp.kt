/*
 * Stream-click callback that ignores both the stream and its list.
 */
package com.dalnorel.androidtv

internal object SearchScreenNoOp : (LiveStream, List<LiveStream>) -> Unit {
    override fun invoke(stream: LiveStream, list: List<LiveStream>) {}
}
