/*
 * Fills the home catalog from memory, a disk snapshot or the network, in that order of preference,
 * and drives the loading, refreshing and fetchError states the UI reads. A restored snapshot gets
 * a debounced refresh launched in scope. With no snapshot, the network load runs under a
 * 100-second timeout. A catalog already in memory gets a debounced inline refresh. Cancellation is
 * rethrown at every catch so the caller's scope can stop the work.
 */
package com.dalnorel.androidtv

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

suspend fun homeScreenLoad(
    xtream: XtreamClient,
    ctxForCache: Context,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    vodCategories: List<Category>,
    seriesCategories: List<Category>,
    fetchError: MutableState<String?>,
) {
    try {
        // Any failure while loading is reported on screen instead of crashing the coroutine.
        if (!InMemoryCatalog.isLoaded()) {
            val snap = withContext(Dispatchers.IO) { CatalogCache.readAll(ctxForCache) }
            if (snap != null) {
                withContext(Dispatchers.Default) { restoreCachedCatalog(snap) }
                // Cleared before any network work so the cached content appears at once.
                loading.value = false
                if (RefreshDebouncer.shouldRefresh()) {
                    // Launched rather than awaited, so this function returns while the refresh
                    // continues.
                    scope.launch {
                        refreshInBackground(
                            xtream = xtream,
                            ctxForCache = ctxForCache,
                            scope = scope,
                            vodCategories = vodCategories,
                            seriesCategories = seriesCategories,
                        )
                    }
                }
            } else {
                loading.value = false
                refreshing.value = true
                try {
                    // On timeout this yields null instead of throwing, so fetchError stays unset.
                    withTimeoutOrNull(100_000L) {
                        loadHomeCatalog(xtream, fetchError, ctxForCache)
                    }
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    Log.e("HomeScreen", "fetch failed", e)
                    fetchError.value =
                        "Connexion IPTV échouée : ${e.message ?: "réseau"}."
                } finally {
                    refreshing.value = false
                }
            }
            // Returning here keeps the inline refresh below for a catalog that was already in
            // memory.
            return
        }
        loading.value = false
        if (RefreshDebouncer.shouldRefresh()) {
            refreshing.value = true
            try {
                silentBackgroundRefresh(
                    xtream = xtream,
                    ctx = ctxForCache,
                    callback = catalogRefreshHandler(
                        scope,
                        vodCategories,
                        seriesCategories,
                    ),
                )
                // Reached only when the refresh returns normally; a thrown exception skips this
                // mark.
                RefreshDebouncer.markRefreshed()
            } finally {
                refreshing.value = false
            }
        }
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        Log.e("HomeScreen", "unhandled error in load coroutine", t)
        // Both flags are cleared so the screen does not stay on a progress indicator after an
        // error.
        loading.value = false
        refreshing.value = false
        fetchError.value = "Erreur inattendue : ${t.message ?: t.javaClass.simpleName}"
    }
}
