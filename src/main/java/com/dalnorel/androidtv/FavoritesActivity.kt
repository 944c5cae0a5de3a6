/*
 * Lists the user's favourites in a grid, reading them again from `LocalStore` whenever
 * `FavoritesBus.version` changes. `onCreate` builds an Xtream client first and stops before
 * setting any content when none is returned. Reading the version inside composition subscribes
 * this screen to it, and `remember(version)` turns each bump into a fresh `getFavorites` call.
 * Grid keys come from `FavoritesKeyAt`, and each cell is drawn by `FavoritesGridItemContent` with
 * the activity and client.
 */
package com.dalnorel.androidtv

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.foundation.lazy.grid.TvGridCells
import androidx.tv.foundation.lazy.grid.TvLazyVerticalGrid
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

/** Favoris : films, séries et chaînes mis en favori, relus à chaque changement signalé par FavoritesBus. */
class FavoritesActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeFullscreen(this)
        // On a null client, `onCreate` returns here, so `setContent` is never called for this
        // instance.
        val client = makeXtreamOrRedirect(this) ?: return
        setContent {
            MaterialTheme {
                Column(Modifier.fillMaxSize().background(Color(0xFF050505))) {
                    // Reading `intValue` during composition makes a change signalled through
                    // `FavoritesBus` recompose this block.
                    val version = FavoritesBus.version.intValue
                    // The store is read again only when the version changes, not on every
                    // recomposition.
                    val favs = remember(version) { LocalStore.getFavorites(this@FavoritesActivity) }
                    PageHeader("Favoris", "Films, séries et chaînes mis de côté.", "♥")
                    if (favs.isEmpty()) {
                        Text("Aucun favori pour l'instant — appui long sur une affiche pour en ajouter.",
                            color = Color(0xFFAAAAAA), fontSize = 14.sp, modifier = Modifier.padding(36.dp))
                    } else {
                        TvLazyVerticalGrid(
                            columns = TvGridCells.Adaptive(140.dp),
                            modifier = Modifier.fillMaxSize().padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // Keys derived from the favourites keep each cell's identity across
                            // re-reads. `FavoritesNoContentType` returns null for every item, so
                            // all cells share one content type for reuse.
                            items(
                                count = favs.size,
                                key = FavoritesKeyAt(FavoritesKeySelector, favs),
                                contentType = FavoritesContentTypeAt(FavoritesNoContentType, favs),
                            ) { FavoritesGridItemContent(favs, it, this@FavoritesActivity, client) }
                        }
                    }
                }
            }
        }
    }
}
