package com.dalnorel.androidtv

import okhttp3.WebSocket

/** Sends session messages through the party WebSocket, ignoring send errors. */
internal class WatchPartySocketSender(val webSocket: WebSocket) : (String) -> Unit {
    public override fun invoke(json: String) {
        try {
            webSocket.send(json)
        } catch (_: Exception) {
        }
    }
}
