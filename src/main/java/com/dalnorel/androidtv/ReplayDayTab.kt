/*
 * Delegates a replay day tab to TabChip with the same label, selection state and callback.
 */
package com.dalnorel.androidtv

import androidx.compose.runtime.Composable

@Composable
fun ReplayDayTab(label: String, selected: Boolean, onSelect: () -> Unit) { TabChip(label, selected, onSelect) }
