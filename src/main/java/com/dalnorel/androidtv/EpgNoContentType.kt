/*
 * A content-type lambda that returns null for any input.
 */
package com.dalnorel.androidtv

internal val EpgNoContentType: (Any?) -> Any? = { null }
