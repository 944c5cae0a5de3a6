/*
 * Hands the live streams and their categories unchanged to InMemoryCatalog.setLive.
 */
package com.dalnorel.androidtv

internal fun setLiveLists(live: List<LiveStream>, liveCats: List<Category>) {
    InMemoryCatalog.setLive(live, liveCats)
}
