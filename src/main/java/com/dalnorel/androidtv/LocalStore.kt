/*
 * Keeps each list as one JSON array under its own key in a private preferences file. Each call
 * decodes the whole list, and each change writes the whole list back. Entries are matched by kind
 * and id.
 */
package com.dalnorel.androidtv

import android.content.Context
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Favoris et historique, stockés en JSON dans les SharedPreferences. */
object LocalStore {
    private const val PREFS = "dalnorel_local"
    private const val K_FAVORITES = "favorites"
    private const val K_HISTORY = "history"
    /**
     * Stored entries that carry fields the entry classes lack still decode instead of failing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private fun <T> read(ctx: Context, key: String, ser: KSerializer<T>): List<T> {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null) ?: return emptyList()
        // A missing key and a value that no longer decodes both read as an empty list, and the
        // next toggle or push then overwrites that value.
        return try { json.decodeFromString(ListSerializer(ser), raw) } catch (_: Exception) { emptyList() }
    }

    private fun <T> write(ctx: Context, key: String, ser: KSerializer<T>, list: List<T>) {
        // apply updates the in-memory preferences at once and writes to disk later, so the next
        // read already sees the new list.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(key, json.encodeToString(ListSerializer(ser), list))
            .apply()
    }

    /** Returns true when the entry is a favorite after the call. */
    fun toggleFavorite(ctx: Context, e: FavoriteEntry): Boolean {
        val cur = read(ctx, K_FAVORITES, FavoriteEntry.serializer()).toMutableList()
        // Removes every entry with this kind and id, duplicates included. When none matched, the
        // entry goes to the front, so toggling C on [A, B] gives [C, A, B].
        val removed = cur.removeAll { it.kind == e.kind && it.id == e.id }
        if (!removed) cur.add(0, e)
        write(ctx, K_FAVORITES, FavoriteEntry.serializer(), cur)
        return !removed
    }

    fun isFavorite(ctx: Context, kind: String, id: Int): Boolean =
        read(ctx, K_FAVORITES, FavoriteEntry.serializer()).any { it.kind == kind && it.id == id }

    fun getFavorites(ctx: Context): List<FavoriteEntry> = read(ctx, K_FAVORITES, FavoriteEntry.serializer())

    /** Most recent first. */
    fun getHistory(ctx: Context): List<HistoryEntry> = read(ctx, K_HISTORY, HistoryEntry.serializer())

    fun setHistory(ctx: Context, list: List<HistoryEntry>) = write(ctx, K_HISTORY, HistoryEntry.serializer(), list)

    /** Puts the entry first, replacing any entry with the same kind and id. */
    fun pushHistory(ctx: Context, e: HistoryEntry) {
        // With history [A, B, C], pushing a new B gives [B, A, C]; nothing here trims the list.
        val cur = getHistory(ctx).filterNot { it.kind == e.kind && it.id == e.id }
        setHistory(ctx, listOf(e) + cur)
    }
}
