package com.dalnorel.androidtv

/**
 * Keys a movie by its stream id, so a row keeps its identity when the list reorders.
 */
internal object VodStreamIdKey : (VodStream) -> Any? {
    override fun invoke(m: VodStream): Any? = m.streamId
}
