package com.dalnorel.androidtv

data class EpgEntry(val title: String, val start: Long, val end: Long)
