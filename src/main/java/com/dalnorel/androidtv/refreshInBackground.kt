package com.dalnorel.androidtv

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal suspend fun refreshInBackground(
    xtream: XtreamClient,
    ctxForCache: Context,
    scope: CoroutineScope,
    vodCategories: List<Category>,
    seriesCategories: List<Category>
) {
    // Failures are ignored; the refresh is only marked done when it succeeds
    runCatching {
        // The handler only launches its catalog writes in scope, so they can finish after
        // markRefreshed.
        silentBackgroundRefresh(
            xtream,
            ctxForCache,
            catalogRefreshHandler(scope, vodCategories, seriesCategories)
        )
        RefreshDebouncer.markRefreshed()
    }
}
