package com.dalnorel.androidtv

/** Shared no-op action used by [DownloadEntryRow]. */
private val NoOpAction: () -> Unit = {}
