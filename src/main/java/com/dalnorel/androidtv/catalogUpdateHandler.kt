package com.dalnorel.androidtv

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private fun catalogUpdateHandler(
    scope: CoroutineScope,
    vodCategories: List<Category>,
    seriesCategories: List<Category>
): (List<VodStream>, List<SeriesItem>, List<Category>, List<Category>) -> Unit {
    // Lambda takes items before categories; arguments are reordered for the call below,
    // off-thread.
    return { m, s, vc, sc ->
        scope.launch(Dispatchers.Default) {
            updateCatalogWithFallback(m, vc, s, sc, vodCategories, seriesCategories)
        }
    }
}
