/*
 * Opens a movie's detail screen from intent extras and wires its buttons to playback, favorites
 * and downloads. onCreate checks the extras, then gives a Compose MovieDetailScreen callbacks that
 * share one client. The play callback starts PlayerActivity with the saved resume position. The
 * TMDB callback fills a duration state that play forwards only once it is positive. Downloads go
 * through DownloadManagerHelper, and a toast reports whether one started.
 */
package com.dalnorel.androidtv

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.tv.material3.MaterialTheme

/**
 * Movie detail screen: play, resume, favorite and download a VOD stream.
 */
class MovieDetailActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeFullscreen(this)
        // A null client ends onCreate here, before the extras are read or any content is set.
        val client = makeXtreamOrRedirect(this) ?: return
        val streamId = intent.getIntExtra("streamId", -1)
        val title = intent.getStringExtra("title") ?: "Film"
        val poster = intent.getStringExtra("poster")
        // The extension defaults to mp4 and feeds both movieUrl and the favorite entry.
        val ext = intent.getStringExtra("ext") ?: "mp4"
        // A missing streamId reads as -1, so it and any zero or negative id finish the activity
        // before content is built.
        if (streamId <= 0) { finish(); return }
        setContent {
            MaterialTheme {
                Box(modifier = Modifier.fillMaxSize().background(Color(0xFF050505))) {
                    val ctx = this@MovieDetailActivity
                    // position de reprise persistée (si déjà vu)
                    val resumePos = LocalStore.getHistory(ctx)
                        .firstOrNull { it.kind == "movie" && it.id == streamId }
                        ?.positionMs ?: 0L
                    // durée via TMDB (avant lecture)
                    var tmdbDurationMs by remember { mutableStateOf(0L) }
                    // The lambda reads tmdbDurationMs when it is invoked, not when it is built, so
                    // a click after TMDB has loaded passes the duration on.
                    val play = {
                        val vodUrl = client.movieUrl(streamId, ext)
                        ctx.startActivity(Intent(ctx, PlayerActivity::class.java).apply {
                            putExtra("url", vodUrl)
                            putExtra("title", title)
                            putExtra("poster", poster)
                            putExtra("resumeMs", resumePos)
                            // The extra is left out while the value is still zero, for example
                            // before TMDB answers or when its runtime is null.
                            if (tmdbDurationMs > 0L) putExtra("durationMs", tmdbDurationMs)
                        })
                    }
                    // onTmdbLoaded turns runtime minutes into milliseconds, so a runtime of 120
                    // gives 7,200,000 and a null result gives 0.
                    MovieDetailScreen(
                        movieId = streamId,
                        title = title,
                        posterUrl = poster,
                        onPlay = play,
                        onBack = remember(ctx) { { ctx.finish() } },
                        onFavorite = remember(ctx, streamId, title, poster, ext) {
                            {
                                toggleFavoriteAndNotify(ctx, com.dalnorel.androidtv.FavoriteEntry("movie", streamId, title, poster, ext))
                            }
                        },
                        isFavorite = LocalStore.isFavorite(ctx, "movie", streamId),
                        resumePositionMs = resumePos,
                        onDownload = {
                            val vodUrl = client.movieUrl(streamId, ext)
                            val id = DownloadManagerHelper.enqueue(ctx, vodUrl, title)
                            if (id != null) Toast.makeText(ctx, "Téléchargement lancé — voir page Téléchargements", Toast.LENGTH_LONG).show()
                            else Toast.makeText(ctx, "Échec démarrage téléchargement", Toast.LENGTH_SHORT).show()
                        },
                        onTmdbLoaded = remember { { d -> tmdbDurationMs = (d?.runtime ?: 0) * 60_000L } }
                    )
                }
            }
        }
    }
}
