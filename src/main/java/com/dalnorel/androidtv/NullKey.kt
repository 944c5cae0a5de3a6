package com.dalnorel.androidtv

// Default content type: every item maps to null.
object NullKey : (Any?) -> Nothing? { override fun invoke(type: Any?): Nothing? = null }
