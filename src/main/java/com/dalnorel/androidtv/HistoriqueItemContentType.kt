package com.dalnorel.androidtv

// Maps a grid index to the content type of the history entry at that position.
class HistoriqueItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<HistoryEntry>,
) : (Int) -> Any? {
    /**
     * The index must fall within items. A null content type is passed through unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
