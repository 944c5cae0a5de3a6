/*
 * Content-type function that returns null for every stream, whatever its fields.
 */
package com.dalnorel.androidtv

object NullGridContentType :
    Function1<VodStream, Nothing?> {
    override fun invoke(m: VodStream): Nothing? = null
}
