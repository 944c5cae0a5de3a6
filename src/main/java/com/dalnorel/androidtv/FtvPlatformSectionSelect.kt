/*
 * When invoked, marks the captured channel as active by writing it into the shared state.
 */
package com.dalnorel.androidtv

import androidx.compose.runtime.MutableState

internal class FtvPlatformSectionSelect(
    private val channel: FtvChannel,
    private val active: MutableState<FtvChannel?>
) : () -> Unit {
    override fun invoke() {
        active.value = channel
    }
}
