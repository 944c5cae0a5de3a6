package com.dalnorel.androidtv

private class DownloadEpisodeAction(
    private val xtream: XtreamClient,
    private val ep: Episode,
    private val onDownloadEpisode: (String, String) -> Unit,
    private val curSeason: Season,
    private val epIdx: Int,
) : () -> Unit {

    override fun invoke() {
        val epId = ep.id.toIntOrNull ( ) ?: 0
        val url = xtream.episodeUrl(epId, ep.container)
        // The episode number is 1-based from the list index: epIdx 0 in season 2 gives S2E1.
        val label = "S${curSeason.number}E${epIdx + 1} ${ep.title}"
        onDownloadEpisode(url, label)

    }

}
