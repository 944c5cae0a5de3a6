/*
 * Holds the watch-party connection and the content now playing in volatile fields shared across
 * threads. The player records content with setCurrentContent, and sendSync then builds a sync JSON
 * from those fields and passes it to sender.
 */
package com.dalnorel.androidtv

import org.json.JSONObject

/** Sessão ativa de Watch Party para sincronizar o player */
object WatchPartySession {
    /** Envia JSON de sync */
    @Volatile var sender: ((String) -> Unit)? = null

    /** Código da sala */
    @Volatile var roomCode: String? = null

    @Volatile var currentTitle: String? = null

    @Volatile var currentPoster: String? = null

    @Volatile var currentStreamId: Int? = null

    @Volatile var currentStreamType: String? = null

    @Volatile var currentStreamExt: String? = null

    /**
     * Both a sender and a room code are required, but sendSync checks only sender.
     */
    fun isActive(): Boolean = sender != null && roomCode != null

    fun setCurrentContent(title: String?, poster: String?, streamId: Int? = null, streamType: String? = null, streamExt: String? = null) {
        // Blank strings become null, so sendSync omits those keys instead of sending empty values.
        currentTitle = title?.takeIf { it.isNotBlank() }
        currentPoster = poster?.takeIf { it.isNotBlank() }
        currentStreamId = streamId
        currentStreamType = streamType?.takeIf { it.isNotBlank() }
        currentStreamExt = streamExt?.takeIf { it.isNotBlank() }
    }

    fun sendSync(action: String, positionMs: Long = 0L) {
        // Without a sender, the call returns silently.
        val s = sender ?: return
        val obj = JSONObject().apply {
            put("type", "sync")
            // Any action other than "play" sends playing=false. The time field is in seconds, so
            // 1500 ms gives 1.5, while positionMs keeps raw milliseconds.
            put("playing", action == "play")
            put("time", positionMs / 1000.0)
            currentStreamId?.let { put("streamId", it) }
            currentStreamType?.let { put("streamType", it) }
            currentStreamExt?.let { put("streamExt", it) }
            currentTitle?.let { put("title", it) }
            currentPoster?.let { put("poster", it) }
            put("action", action)
            put("positionMs", positionMs)
        }
        // Exceptions from the sender are swallowed, so a failed send does not reach the caller.
        try {
            s(obj.toString())
        } catch (_: Exception) { }
    }
}
