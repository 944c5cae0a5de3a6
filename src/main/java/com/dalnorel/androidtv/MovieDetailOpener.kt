/*
 * Click handler that opens the movie detail screen for one stream, passing its id, name, proxied
 * poster URL and container extension as intent extras.
 */
package com.dalnorel.androidtv

import android.content.Intent
import androidx.activity.ComponentActivity

internal class MovieDetailOpener(
    private val activity: ComponentActivity,
    private val stream: VodStream,
    private val xtream: XtreamClient,
) : () -> Unit {
    override fun invoke() {
        activity.startActivity(Intent(activity, MovieDetailActivity::class.java).apply {
            putExtra("streamId", stream.streamId)
            putExtra("title", stream.name)
            putExtra("poster", xtream.proxiedImageUrl(stream.streamIcon))
            putExtra("ext", stream.containerExtension)
        })
    }
}
