/*
 * Maps any item to null, so every item gets the same null content type.
 */
package com.dalnorel.androidtv

internal val replayNoContentType: (Any?) -> Nothing? = { null }
