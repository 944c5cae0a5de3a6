/*
 * Passes the stream, series and two category lists unchanged to CatalogCache.writeAll in one call.
 */
package com.dalnorel.androidtv

import android.content.Context

fun writeSilentCatalog(
    ctx: Context,
    m: List<VodStream>,
    s: List<SeriesItem>,
    vc: List<Category>,
    sc: List<Category>,
) {
    CatalogCache.writeAll(ctx, m, s, vc, sc)
}
