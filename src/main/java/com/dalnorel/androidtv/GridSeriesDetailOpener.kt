/*
 * Click handler that, when invoked, starts SeriesDetailActivity for one series, passing its id,
 * name and cover as intent extras.
 */
package com.dalnorel.androidtv

import android.content.Intent
import androidx.activity.ComponentActivity

internal class GridSeriesDetailOpener(
    private val activity: ComponentActivity,
    private val series: SeriesItem,
    private val xtream: XtreamClient,
) : () -> Unit {
    override fun invoke() {
        activity.startActivity(
            Intent(activity, SeriesDetailActivity::class.java).apply {
                putExtra("seriesId", series.seriesId)
                putExtra("title", series.name)
                // The cover goes through the client's image proxy before it is handed on.
                putExtra("poster", xtream.proxiedImageUrl(series.cover))
            }
        )
    }
}
