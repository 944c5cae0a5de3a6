/*
 * Provides a lazy-list item body that draws only an empty spacer 40 dp tall, for adding vertical
 * padding inside lazy list content.
 */
package com.dalnorel.androidtv

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val spacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(40.dp)) }
