/*
 * Shows one series' detail screen on a near-black full-screen background, built from the series
 * id, title and poster passed in the launching intent. Extras are read and checked before any
 * content is set. Episode playback then starts PlayerActivity, downloads are queued through
 * DownloadManagerHelper, and going back closes the activity.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.tv.material3.MaterialTheme

class SeriesDetailActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeFullscreen(this)
        
        // When the helper gives no client, onCreate returns here, before the extras are read or
        // any content is set.
        val client = makeXtreamOrRedirect(this) ?: return
        
        // A missing extra yields -1, which the check below rejects just like zero.
        val seriesId = intent.getIntExtra("seriesId", -1)
        // This fallback also becomes the series name for playback and the prefix of download
        // titles.
        val title    = intent.getStringExtra("title") ?: "Série"
        val poster   = intent.getStringExtra("poster")
        
        // For example, a launch without "seriesId" reads -1 here, so the activity closes without
        // showing anything.
        if (seriesId <= 0) {
            finish()
            return
        }
        
        setContent {
            MaterialTheme {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0xFF050505)),
                    contentAlignment = Alignment.TopStart
                ) {
                    // For downloads, the title is "series — episode", and a null id from enqueue
                    // shows the failure toast instead of the started one.
                    SeriesDetailScreen(
                        client    = client,
                        seriesId  = seriesId,
                        title     = title,
                        poster    = poster,
                        onPlay    = { url, epTitle, seasonIndex, episodeIndex ->
                            val intent = Intent(this@SeriesDetailActivity, PlayerActivity::class.java).apply {
                                putExtra("url", url)
                                // The episode title goes under "title", while the series title is
                                // sent separately as "seriesName".
                                putExtra("title", epTitle)
                                // Poster, seriesId and title come from this screen's own intent, so every
                                // episode started here carries the series artwork, id and name along
                                // with its season and episode indices.
                                putExtra("poster", poster)
                                putExtra("seriesId", seriesId)
                                putExtra("seriesName", title)
                                putExtra("seasonIndex", seasonIndex)
                                putExtra("episodeIndex", episodeIndex)
                            }
                            startActivity(intent)
                        },
                        onDownload = { url, epTitle ->
                            val dlTitle = "$title — $epTitle"
                            val dlId = DownloadManagerHelper.enqueue(this@SeriesDetailActivity, url, dlTitle)
                            val msg = if (dlId != null) "📥 Téléchargement démarré : $epTitle" else "❌ Impossible de démarrer le téléchargement"
                            Toast.makeText(this@SeriesDetailActivity, msg, Toast.LENGTH_SHORT).show()
                        },
                        onBack    = { finish() }
                    )
                }
            }
        }
    }
}
