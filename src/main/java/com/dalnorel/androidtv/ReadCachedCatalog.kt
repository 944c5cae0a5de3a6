package com.dalnorel.androidtv

import android.content.Context
import android.util.Log

/**
 * Lit le cache avec un fallback auto-réparateur : en cas d'échec de lecture,
 * le cache est vidé et null est renvoyé.
 */
internal fun readCachedCatalog(ctx: Context): CatalogCache.CatalogData? = try {
    CatalogCache.readAll(ctx)
} catch (e: Exception) {
    Log.w("HomeScreen", "cache read failed — clearing", e)
    // A failing clear is ignored so the caller still gets null, not an exception.
    try { CatalogCache.clear(ctx) } catch (_: Exception) { /* meilleur effort */ }
    null
}
