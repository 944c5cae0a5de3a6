package com.dalnorel.androidtv

internal fun updateCatalogWithFallback(
    m: List<VodStream>,
    vc: List<Category>,
    s: List<SeriesItem>,
    sc: List<Category>,
    vodCategories: List<Category>,
    seriesCategories: List<Category>
) {
    // Empty item lists keep the current catalog; empty categories use the defaults.
    if (m.isNotEmpty()) InMemoryCatalog.setVod(m, vc.ifEmpty { vodCategories })
    if (s.isNotEmpty()) InMemoryCatalog.setSeries(s, sc.ifEmpty { seriesCategories })
}
