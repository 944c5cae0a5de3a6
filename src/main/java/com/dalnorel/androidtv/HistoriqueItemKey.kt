package com.dalnorel.androidtv

// Maps a grid index to the key of the history entry at that position.
class HistoriqueItemKey(
    private val key: (HistoryEntry) -> Any,
    private val items: List<HistoryEntry>,
) : (Int) -> Any {
    /**
     * The index must fall within items, and the key function receives the entry itself rather than
     * its position.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
