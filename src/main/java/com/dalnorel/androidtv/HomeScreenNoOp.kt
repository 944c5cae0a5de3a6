package com.dalnorel.androidtv

// Default callback that does nothing.
private val HomeScreenNoOp: () -> Unit = {}
