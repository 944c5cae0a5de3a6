/*
 * Builds an episode's playback URL and passes it, the title, the season index read at click time
 * and the episode index to a callback.
 */
package com.dalnorel.androidtv

import androidx.compose.runtime.MutableState

internal class PlayEpisodeAction(
    private val onPlayEpisode: (String, String, Int, Int) -> Unit,
    private val xtream: XtreamClient,
    private val ep: Episode,
    private val epIdx: Int,
    private val selectedSeasonIdx: MutableState<Int>,
) : () -> Unit {

    override fun invoke() {
        // A non-numeric id becomes 0 instead of throwing.
        val epId = ep.id.toIntOrNull ( ) ?: 0
        onPlayEpisode(xtream.episodeUrl(epId, ep.container), ep.title, selectedSeasonIdx.value, epIdx)
    }

}
