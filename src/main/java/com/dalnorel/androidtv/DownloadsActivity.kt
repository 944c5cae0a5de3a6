package com.dalnorel.androidtv

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import java.io.File
import kotlinx.coroutines.launch

/** Téléchargements : état de chaque fichier (lu une fois fini, supprimé avec son fichier), choix du stockage, tous les films d'un coup. */
class DownloadsActivity : ComponentActivity() {
    private val entries = mutableStateOf(emptyList<DownloadManagerHelper.DownloadEntry>())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeFullscreen(this)
        val ctx = this
        setContent {
            MaterialTheme {
                val statuses = remember { mutableStateMapOf<Long, DownloadManagerHelper.Status>() }
                val volumes = remember { mutableStateOf(StorageManagerHelper.listVolumes(ctx)) }
                val activePath = remember { mutableStateOf(StorageManagerHelper.getActivePath(ctx)) }
                val bulkProgress = remember { mutableStateOf<Pair<Int, Int>?>(null) }
                val bulkDownloading = remember { mutableStateOf(false) }
                val scope = rememberCoroutineScope()
                LaunchedEffect(Unit) { pollDownloads(ctx, entries, statuses, volumes) }
                Column(Modifier.fillMaxSize().background(Color(0xFF050505)).verticalScroll(rememberScrollState())) {
                    PageHeader("Téléchargements", "Films et épisodes enregistrés sur l'appareil.", "📥")
                    Row(Modifier.padding(horizontal = 36.dp, vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        for (v in volumes.value) TabChip("💾 ${v.label} · ${v.freeGb} libres", v.absolutePath == activePath.value) {
                            StorageManagerHelper.setActivePath(ctx, v.absolutePath)
                            activePath.value = v.absolutePath
                        }
                        val bulkLabel = bulkProgress.value?.let { (cur, total) -> "📥 Films : $cur / $total" } ?: "📥 Télécharger tous les films"
                        TabChip(bulkLabel, bulkDownloading.value) {
                            if (!bulkDownloading.value) {
                                bulkDownloading.value = true
                                scope.launch { bulkDownload(ctx, ctx, bulkProgress, entries, bulkDownloading) }
                            }
                        }
                    }
                    if (entries.value.isEmpty()) {
                        Text("Aucun téléchargement — lancez-en un depuis la fiche d'un film ou d'une série.",
                            color = Color(0xFFAAAAAA), fontSize = 14.sp, modifier = Modifier.padding(36.dp))
                    }
                    for (e in entries.value) DownloadEntryRow(e, statuses[e.downloadId], DownloadManagerHelper.statusReason(ctx, e.downloadId),
                        onPlay = {
                            startActivity(Intent(ctx, PlayerActivity::class.java)
                                .putExtra("url", File(e.localPath).toURI().toString()).putExtra("title", e.title))
                        },
                        onDelete = {
                            DownloadManagerHelper.remove(ctx, e.downloadId)
                            entries.value = DownloadManagerHelper.list(ctx)
                        })
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        entries.value = DownloadManagerHelper.list(this)
    }
}
