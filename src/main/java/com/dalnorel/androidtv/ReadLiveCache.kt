package com.dalnorel.androidtv

import android.content.Context

/** Lee el caché del catálogo en vivo; retorna null si la lectura falla. */
internal suspend fun readLiveCache(ctx: Context) = try {
    // Any Exception from the read yields null instead of propagating.
    CatalogCache.readLive(ctx)
} catch (_: Exception) { null }
