/*
 * Click handler that starts PlayerActivity for one live channel. It passes that channel's URL,
 * name and logo, plus parallel arrays of ids, names and logos for the current channel list.
 */
package com.dalnorel.androidtv

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState

// Opens the player and hands it the whole channel list so the player can switch channels.
internal class OpenLivePlayer(
    private val activity: ComponentActivity,
    private val liveUrl: String,
    private val ch: LiveStream,
    private val xtream: XtreamClient,
    private val channels: MutableState<List<LiveStream>>,
) : () -> Unit {
    override fun invoke() {
        activity.startActivity(
            Intent(activity, PlayerActivity::class.java).apply {
                putExtra("url", liveUrl)
                putExtra("title", ch.name)
                putExtra("poster", xtream.proxiedImageUrl(ch.streamIcon))
                // The state is read once at click time, so the arrays reflect the list as it
                // stands then.
                val list = channels.value
                putExtra("liveChannelIds", list.map { it.streamId }.toIntArray())
                putExtra("liveChannelNames", list.map { it.name }.toTypedArray())
                putExtra("liveChannelLogos",
                    list.map { xtream.proxiedImageUrl(it.streamIcon) ?: "" }.toTypedArray())
                // This is -1 when no channel in the list shares this stream id.
                putExtra("liveCurrentIndex", list.indexOfFirst { c -> c.streamId == ch.streamId })
            }
        )
    }
}
