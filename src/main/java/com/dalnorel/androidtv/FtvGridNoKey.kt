package com.dalnorel.androidtv

/**
 * Returns null for every item, so the grid falls back to position-based keys.
 */
internal object FtvGridNoKey : (Any) -> Nothing? {
    override fun invoke(ignored: Any) = null
}
