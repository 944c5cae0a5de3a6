package com.dalnorel.androidtv

import android.graphics.Bitmap

/**
 * Fetch a sprite-sheet bitmap by relative URL path.
 */
suspend fun PlayerActivity.loadSpriteBitmap(meta: PlayerActivity.PreviewMeta): Bitmap? {
    // spriteUrl is appended straight after the host, so it must start with a slash.
    return downloadBitmap(backend("https://player.example${meta.spriteUrl}"))
}
