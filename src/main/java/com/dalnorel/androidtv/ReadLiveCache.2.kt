package com.dalnorel.androidtv

import android.content.Context

/**
 * Any Exception while reading becomes null, so callers must handle null.
 */
private fun readLiveCache(context: Context): CatalogCache.LiveData? =
    try {
        CatalogCache.readLive(context)
    } catch (e: Exception) {
        null
    }
