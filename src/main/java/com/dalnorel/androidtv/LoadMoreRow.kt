package com.dalnorel.androidtv

import androidx.compose.runtime.Composable

@Composable
fun LoadMoreRow(onClick: () -> Unit) {}
