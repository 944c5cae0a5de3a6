/*
 * Click handler that starts SeriesDetailActivity for one series with its id, name and cover; the
 * intent matches the one GridSeriesDetailOpener builds.
 */
package com.dalnorel.androidtv

import android.content.Intent
import androidx.activity.ComponentActivity

internal class SeriesDetailOpener(
    private val activity: ComponentActivity,
    private val series: SeriesItem,
    private val xtream: XtreamClient,
) : () -> Unit {
    override fun invoke() {
        activity.startActivity(
            Intent(activity, SeriesDetailActivity::class.java).apply {
                putExtra("seriesId", series.seriesId)
                putExtra("title", series.name)
                // The cover goes through the client's image proxy first.
                putExtra("poster", xtream.proxiedImageUrl(series.cover))
            }
        )
    }
}
