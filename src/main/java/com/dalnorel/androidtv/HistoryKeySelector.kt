/*
 * Adds the timestamp, so repeat views of one item get distinct keys.
 */
package com.dalnorel.androidtv

object HistoryKeySelector : (com.dalnorel.androidtv.HistoryEntry) -> Any {
    override fun invoke(e: HistoryEntry): Any = "${e.kind}-${e.id}-${e.ts}"
}
