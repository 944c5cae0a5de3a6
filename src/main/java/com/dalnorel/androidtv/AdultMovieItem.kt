/*
 * Renders one movie row of a TV lazy list from the shared movie state, showing its name, proxied
 * poster and rating. Selecting the row opens the movie detail screen.
 */
package com.dalnorel.androidtv

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.tv.foundation.lazy.list.TvLazyListItemScope

@Composable
internal fun TvLazyListItemScope.AdultMovieItem(
    xtream: XtreamClient,
    movies: MutableState<List<VodStream>>,
    activity: ComponentActivity,
    i: Int,
) {
    // The state is read at index i, so the caller must keep i below the current list size.
    val m = movies.value[i]
    AdultContentListRow(
        m.name,
        xtream.proxiedImageUrl(m.streamIcon),
        m.rating?.toString(),
        {
            // The detail screen receives the id, title, proxied poster URL and container extension
            // as intent extras.
            activity.startActivity(Intent(activity, MovieDetailActivity::class.java).apply {
                putExtra("streamId", m.streamId)
                putExtra("title", m.name)
                putExtra("poster", xtream.proxiedImageUrl(m.streamIcon))
                putExtra("ext", m.containerExtension)
            })
        },
    )
}
