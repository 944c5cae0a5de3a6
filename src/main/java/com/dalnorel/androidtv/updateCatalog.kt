package com.dalnorel.androidtv

/**
 * Pushes the non-empty VOD/series lists into [InMemoryCatalog].
 */
internal fun updateCatalog(
    m: List<VodStream>,
    vc: List<Category>,
    s: List<SeriesItem>,
    sc: List<Category>
) {
    // Categories are stored as given, even when empty, unlike the fallback variants.
    if (m.isNotEmpty()) InMemoryCatalog.setVod(m, vc)
    if (s.isNotEmpty()) InMemoryCatalog.setSeries(s, sc)
}
