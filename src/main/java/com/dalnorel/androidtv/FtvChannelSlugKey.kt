/*
 * Maps each channel to its slug string, returned as a key value.
 */
package com.dalnorel.androidtv

internal object FtvChannelSlugKey : (FtvChannel) -> Any {
    override fun invoke(c: FtvChannel): Any = c.slug
}
