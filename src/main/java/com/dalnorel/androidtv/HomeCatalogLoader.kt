package com.dalnorel.androidtv

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * Charge le catalogue complet (4 requêtes en parallèle), construit l'index
 * puis écrit le résultat dans le cache.
 *
 * Si le serveur ne renvoie ni films ni séries, `fetchError` reçoit un message
 * et ni l'index ni le cache ne sont mis à jour.
 */
internal suspend fun CoroutineScope.loadHomeCatalog(
    xtream: XtreamClient,
    fetchError: MutableState<String?>,
    ctxForCache: Context,
) {
    // Launch tous les fetchs en parallèle, puis await. Dispatchers.IO par fetch.
    // Un fetch en échec donne une liste vide.
    val vodStreamsDeferred      = async(Dispatchers.IO) { runCatching { xtream.getVodStreams() }.getOrElse { emptyList() } }
    val seriesDeferred          = async(Dispatchers.IO) { runCatching { xtream.getSeries() }.getOrElse { emptyList() } }
    val vodCategoriesDeferred   = async(Dispatchers.IO) { runCatching { xtream.getVodCategories() }.getOrElse { emptyList() } }
    val seriesCategoriesDeferred= async(Dispatchers.IO) { runCatching { xtream.getSeriesCategories() }.getOrElse { emptyList() } }

    // All four requests are already running, so awaiting in this order costs only as long as the
    // slowest one.
    val vodStreams       = vodStreamsDeferred.await()
    val series           = seriesDeferred.await()
    val vodCategories    = vodCategoriesDeferred.await()
    val seriesCategories = seriesCategoriesDeferred.await()

    // A failed fetch looks the same as an empty one here. Only both content lists empty counts as
    // an error; empty category lists alone still proceed.
    if (vodStreams.isEmpty() && series.isEmpty()) {
        fetchError.value = "Le serveur IPTV n'a retourné aucun contenu. Vérifie tes identifiants."
        return
    }
    // Clears a message left by an earlier attempt once content exists.
    fetchError.value = null

    withContext(Dispatchers.Default) {
        updateCatalog(
            m  = vodStreams,
            vc = vodCategories,
            s  = series,
            sc = seriesCategories,
        )
    }

    // Écrire le snapshot sur disque juste après le build d'index, sur le
    // dispatcher IO.
    withContext(Dispatchers.IO) {
        // Runs only after the index build returns, so a throwing build leaves the previous cache
        // untouched.
        CatalogCache.writeAll(ctxForCache, vodStreams, series, vodCategories, seriesCategories)
    }
}
