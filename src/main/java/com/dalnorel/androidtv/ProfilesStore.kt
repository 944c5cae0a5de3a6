package com.dalnorel.androidtv

import android.content.Context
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
        return try { json.decodeFromString(ListSerializer(Profile.serializer()), raw) } catch (_: Exception) { emptyList() }
    }

    fun activeId(ctx: Context): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(K_ACTIVE, null)
}
