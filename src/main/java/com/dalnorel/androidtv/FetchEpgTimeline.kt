package com.dalnorel.androidtv

/** The guide's programs for one channel (the panel's simple data table); null when there are none. */
internal fun fetchEpgTimeline(xtream: XtreamClient, streamId: Int): List<EpgProgram>? =
    fetchSimpleEpg(xtream, streamId).map { EpgProgram(it.title, it.startSec, it.endSec) }.ifEmpty { null }
