package com.dalnorel.androidtv

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.*

/**
 * Carga en paralelo los streams y las categorías en vivo, actualiza el estado de la UI
 * y guarda el catálogo en caché si llegaron canales.
 */
internal suspend fun kotlinx.coroutines.CoroutineScope.loadLiveScreen(
    xtream: XtreamClient,
    channelsState: MutableState<List<LiveStream>>,
    catsState: MutableState<List<Category>>,
    ctx: Context,
) {
    // Both fetches start before either await, so they overlap; a failure yields an empty list
    // rather than an exception.
    val channelsDeferred = async(Dispatchers.IO) { runCatching { xtream.getLiveStreams() }.getOrDefault(emptyList()) }
    val categoriesDeferred = async(Dispatchers.IO) { runCatching { xtream.getLiveCategories() }.getOrDefault(emptyList()) }
    val channels = channelsDeferred.await()
    val cats = categoriesDeferred.await()
    // Empty results leave the prior state shown, never clearing it.
    if (channels.isNotEmpty()) channelsState.value = channels
    if (cats.isNotEmpty()) catsState.value = cats
    if (channels.isNotEmpty()) {
        withContext(Dispatchers.IO) {
            CatalogCache.writeLive(ctx, channels, cats)
        }
    }
}
