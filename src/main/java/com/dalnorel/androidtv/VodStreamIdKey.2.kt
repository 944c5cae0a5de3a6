package com.dalnorel.androidtv

/**
 * Grid keys must be unique, so duplicate stream ids would throw.
 */
internal object VodStreamIdKey : Function1<VodStream, Any?> {
    override fun invoke(m: VodStream): Any? = m.streamId
}
