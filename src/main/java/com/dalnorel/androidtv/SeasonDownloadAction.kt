package com.dalnorel.androidtv

import android.content.Context
import android.widget.Toast

private class SeasonDownloadAction(
    private val season: Season,
    private val context: Context,
    private val xtream: XtreamClient,
    private val onDownloadEpisode: (String, String) -> Unit
) : Function0<Unit> {
    override fun invoke() {
        season.episodes.forEach { ep ->
            val epUrl = xtream.episodeUrl(ep.id.toIntOrNull() ?: 0, ep.container)
            // Numbering is 1-based through indexOf, so equal episodes share one number.
            val epName = "S${season.number}E${season.episodes.indexOf(ep) + 1} ${ep.title}"
            onDownloadEpisode(epUrl, epName)
        }
        Toast.makeText(context, "📥 Saison ${season.number} mise en file (${season.episodes.size} épisodes)", Toast.LENGTH_LONG).show()
    }
}
