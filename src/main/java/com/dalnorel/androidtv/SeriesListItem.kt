/*
 * Renders one series row of a TV lazy list as an adult-content row whose badge is the rating as
 * text, or null when there is no rating, and whose click opens the detail screen.
 */
package com.dalnorel.androidtv

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.tv.foundation.lazy.list.TvLazyListItemScope

internal class SeriesListItem(
    private val xtream: XtreamClient,
    private val seriesState: MutableState<List<SeriesItem>>,
    private val activity: ComponentActivity,
) {
    @Composable
    operator fun invoke(scope: TvLazyListItemScope, index: Int) {
        // Reading the state inside the composable means rows pick up later list updates.
        val s = seriesState.value[index]
        AdultContentListRow(
            name = s.name,
            poster = xtream.proxiedImageUrl(s.cover),
            badge = s.rating?.toString(),
            onOpen = SeriesDetailOpener(activity, s, xtream),
        )
    }
}
