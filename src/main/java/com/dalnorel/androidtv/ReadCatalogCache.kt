package com.dalnorel.androidtv

import android.content.Context

private suspend fun readCatalogCache(ctx: Context): CatalogCache.CatalogData? {

    // Any exception while reading is returned as null, not thrown.
    return try {

        CatalogCache.readAll(ctx)

    } catch (_: Exception) {

        null

    }

}
