/*
 * A singleton function object taking a platform id; its invoke body performs no action.
 */
package com.dalnorel.androidtv

internal object PlatformsRowFastItemClick : (String) -> Unit {
    override fun invoke(platformId: String) {
    }
}
