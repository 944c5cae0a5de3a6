/*
 * Content-type function that returns null for whatever item it receives.
 */
package com.dalnorel.androidtv

object PlatformDetailDefaultContentType : kotlin.jvm.functions.Function1<Any?, Any?> {

    override fun invoke(item: Any?) = null
}
