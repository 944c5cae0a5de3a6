/*
 * A shared stateless callback that does nothing when invoked.
 */
package com.dalnorel.androidtv

internal object FtvPlatformSectionNoOp : () -> Unit {
    override fun invoke() = Unit
}
