package com.dalnorel.androidtv

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class CatalogCacheLoader(private val ctx: Context) {
    /**
     * A failed cache read returns null instead of throwing to callers.
     */
    suspend operator fun invoke(scope: CoroutineScope): CatalogCache.CatalogData? = try { CatalogCache.readAll(ctx) } catch (e: Exception) { null }
}
