package com.dalnorel.androidtv

import android.content.Context

/** Read the cached catalog; null on failure. */
private suspend fun readCachedCatalog(ctx: Context): CatalogCache.CatalogData? =
    try {
        CatalogCache.readAll(ctx)
    } catch (e: Exception) {
        // Any exception gives null, so callers treat a failed read as having no cached data.
        null
    }
