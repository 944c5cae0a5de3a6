package com.dalnorel.androidtv

// Default callback that does nothing.
internal val HomeScreenNoOp: () -> Unit = {}
