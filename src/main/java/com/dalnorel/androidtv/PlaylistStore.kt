/*
 * Keeps saved IPTV playlists as one JSON array under a single SharedPreferences key. Every call
 * re-reads and decodes that array, and add appends to it and rewrites it. setActive copies a
 * playlist's server, user and pass into the separate dalnorel-native preferences, then calls
 * clearCatalogCaches.
 */
package com.dalnorel.androidtv

import android.content.Context
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Listes IPTV enregistrées (JSON dans les SharedPreferences). */
object PlaylistStore {
    private const val PREFS = "dalnorel_playlists"
    private const val K_LIST = "playlists"
    private val json = Json { ignoreUnknownKeys = true }

    fun getAll(ctx: Context): List<Playlist> {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(K_LIST, null) ?: return emptyList()
        // A missing key and undecodable JSON both give an empty list; ignoreUnknownKeys lets
        // stored entries carry extra fields without failing the decode.
        return try { json.decodeFromString(ListSerializer(Playlist.serializer()), raw) } catch (_: Exception) { emptyList() }
    }

    fun add(ctx: Context, name: String, server: String, user: String, pass: String, pin: String): Playlist {
        val p = Playlist(UUID.randomUUID().toString(), name, server, user, pass, pin)
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(K_LIST, json.encodeToString(ListSerializer(Playlist.serializer()), getAll(ctx) + p))
            .apply()
        return p
    }

    /** Makes the playlist active: its credentials go where the app reads them, and the old list's catalogue is forgotten. */
    fun setActive(ctx: Context, id: String) {
        // An unknown id returns here, leaving the active credentials and caches untouched.
        val p = getAll(ctx).firstOrNull { it.id == id } ?: return
        ctx.getSharedPreferences("dalnorel-native", Context.MODE_PRIVATE).edit()
            .putString("xtream_server", p.server)
            .putString("xtream_user", p.user)
            .putString("xtream_pass", p.pass)
            .apply()
        clearCatalogCaches(ctx)
    }

    /**
     * With duplicate pins, the first playlist in stored order wins; null if none matches.
     */
    fun findByPin(ctx: Context, pin: String): Playlist? = getAll(ctx).firstOrNull { it.pin == pin }
}
