/*
 * Keys each shown channel by its stream id, looked up by index.
 */
package com.dalnorel.androidtv

internal class LiveKeyAt(
    private val shown: List<LiveStream>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = shown[index].streamId
}
