/*
 * Shows the watch history in a grid, with the list held in an Activity-level state that `reload`
 * fills from `LocalStore`. The state starts empty, so the first frame shows the empty message
 * until `onResume` loads the entries. `onResume` reloads every time the screen comes back, and the
 * cell content receives `::reload`, so actions in its menu can refresh the grid at once. Each new
 * list rebuilds the `HistoriqueItemContent` used for every cell.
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.foundation.lazy.grid.TvGridCells
import androidx.tv.foundation.lazy.grid.TvLazyVerticalGrid
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text

/** Historique : ce qui a été lu, du plus récent au plus ancien ; relu au retour et après chaque action du menu. */
class HistoriqueActivity : ComponentActivity() {
    /**
     * The state lives on the Activity rather than in composition, so both `onResume` and the
     * cells' menu callback can replace it.
     */
    private val entries = mutableStateOf(emptyList<HistoryEntry>())

    /**
     * Replaces the whole list each time; assigning a new list makes the composition below
     * recompose.
     */
    private fun reload() { entries.value = LocalStore.getHistory(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeFullscreen(this)
        setContent {
            MaterialTheme {
                Column(Modifier.fillMaxSize().background(Color(0xFF050505))) {
                    val list = entries.value
                    PageHeader("Historique", "Reprenez là où vous vous étiez arrêté.", "🕘")
                    if (list.isEmpty()) {
                        Text("Rien regardé pour l'instant.", color = Color(0xFFAAAAAA), fontSize = 14.sp, modifier = Modifier.padding(36.dp))
                    } else {
                        // The content object is rebuilt only when the list changes, so every cell
                        // uses the same list and reload callback.
                        val content = remember(list) { HistoriqueItemContent(list, this@HistoriqueActivity, ::reload) }
                        TvLazyVerticalGrid(
                            columns = TvGridCells.Adaptive(140.dp),
                            modifier = Modifier.fillMaxSize().padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // Keys come from `HistoriqueItemKey` over the current list.
                            // `HistoryNoContentType` returns null for every item, so all cells
                            // share one content type.
                            items(
                                count = list.size,
                                key = HistoriqueItemKey(HistoryKeySelector, list),
                                contentType = HistoriqueItemContentType(HistoryNoContentType, list),
                            ) { content(this, it) }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reloading here also covers the first start, since `onResume` follows `onCreate`.
     */
    override fun onResume() {
        super.onResume()
        reload()
    }
}
