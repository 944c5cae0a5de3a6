/*
 * Each call increments the shared page number, for example from 1 to 2.
 */
package com.dalnorel.androidtv

import androidx.compose.runtime.MutableState

internal class LoadMorePageAction(private val page: MutableState<Int>) : () -> Unit {

    override fun invoke() {
        page.value++

    }

}
