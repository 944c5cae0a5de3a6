package com.dalnorel.androidtv

/**
 * Fetches the preview metadata for the given stream URL.
 */
suspend fun PlayerActivity.loadPreviewMeta(url: String): PlayerActivity.PreviewMeta? {
    // Every call passes the same fixed second argument of 10.
    return fetchPreviewMeta(url, 10)
}
