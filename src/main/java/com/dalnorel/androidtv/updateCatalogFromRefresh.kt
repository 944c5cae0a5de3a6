/*
 * Writes refreshed non-empty lists into InMemoryCatalog, and an empty list leaves that side
 * untouched.
 */
package com.dalnorel.androidtv

internal fun updateCatalogFromRefresh(
    m: List<VodStream>,
    vc: List<Category>,
    s: List<SeriesItem>,
    sc: List<Category>,
    vodCategories: List<Category>,
    seriesCategories: List<Category>
) {
    // Empty refreshed categories fall back to the ones passed in earlier.
    if (m.isNotEmpty()) InMemoryCatalog.setVod(m, vc.ifEmpty { vodCategories })
    if (s.isNotEmpty()) InMemoryCatalog.setSeries(s, sc.ifEmpty { seriesCategories })
}
