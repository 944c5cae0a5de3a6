package com.dalnorel.androidtv

/**
 * Returns null for every item, so every cell shares one content type.
 */
internal object FtvGridNoContentType : (Any) -> Nothing? {
    override fun invoke(ignored: Any) = null
}
