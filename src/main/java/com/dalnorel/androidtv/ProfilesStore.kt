/*
 * Stores profiles as a JSON array and the active profile's id under a second key, both in one
 * SharedPreferences file. list decodes the array on each call, and add rewrites it with the new
 * profile appended.
 */
package com.dalnorel.androidtv

import android.content.Context
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Profils (JSON dans les SharedPreferences) et profil actif. */
object ProfilesStore {
    private const val PREFS = "dalnorel_profiles"
    private const val K_LIST = "profiles"
    private const val K_ACTIVE = "active_id"
    private val json = Json { ignoreUnknownKeys = true }

    fun list(ctx: Context): List<Profile> {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(K_LIST, null) ?: return emptyList()
        // Absent or undecodable data yields an empty list.
        return try { json.decodeFromString(ListSerializer(Profile.serializer()), raw) } catch (_: Exception) { emptyList() }
    }

    /**
     * Null until setActive has run once.
     */
    fun activeId(ctx: Context): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(K_ACTIVE, null)

    fun add(ctx: Context, name: String, isAdult: Boolean, avatarUrl: String?): Profile {
        val p = Profile(UUID.randomUUID().toString(), name, isAdult, avatarUrl)
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(K_LIST, json.encodeToString(ListSerializer(Profile.serializer()), list(ctx) + p))
            .apply()
        return p
    }

    /**
     * Writes the id as given, without checking that it belongs to a stored profile.
     */
    fun setActive(ctx: Context, id: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(K_ACTIVE, id).apply()
    }
}
