package com.dalnorel.androidtv

/**
 * Triple order is server, user, password, passed untrimmed, unlike verifyFields.
 */
internal fun verifyEntry(entry: Triple<String, String, String>): Boolean =
    verifyXtreamLogin(entry.first, entry.second, entry.third)
