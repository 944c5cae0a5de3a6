/*
 * Click handler that turns a picked VodStream into a PartyContent, with a proxied poster and movie
 * URL from the Xtream client, and passes it to onPickContent.
 */
package com.dalnorel.androidtv

internal class WatchPartyStreamPick(private val xtream: XtreamClient?, private val item: VodStream, private val onPickContent: (PartyContent) -> Unit) : () -> Unit {
    override fun invoke() {
        val client = xtream ?: return
        val isSeries = item.containerExtension == "series"
        // A null or blank extension defaults to mp4. Series get no playback URL and carry "series"
        // as ext.
        val ext = item.containerExtension?.takeIf { it.isNotBlank() } ?: "mp4"
        onPickContent(
            PartyContent(
                if (isSeries) "series" else "movie",
                item.streamId,
                item.name,
                client.proxiedImageUrl(item.streamIcon),
                if (isSeries) null else client.movieUrl(item.streamId, ext),
                ext,
            ),
        )
    }
}
