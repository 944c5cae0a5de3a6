/*
 * Returns the client's VOD streams, or an empty list if the call throws.
 */
package com.dalnorel.androidtv

fun fetchVodStreamsOrEmpty(client: XtreamClient): List<VodStream> =
    runCatching { client.getVodStreams() }.getOrElse { emptyList() }
