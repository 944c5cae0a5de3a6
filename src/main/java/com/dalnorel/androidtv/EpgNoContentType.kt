package com.dalnorel.androidtv

/**
 * Every item gets the same null type, so all rows share one reuse pool.
 */
private val EpgNoContentType: (Any?) -> Any? = { null }
