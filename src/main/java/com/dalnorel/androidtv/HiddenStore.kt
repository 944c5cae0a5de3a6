/*
 * Keeps per-kind sets of hidden category ids (strings) and hidden item ids (ints) in Compose
 * MutableState, backed by SharedPreferences where each set is stored as one comma-joined string.
 * Every public method except clearAll first calls ensureLoaded, which on first use reads all six
 * keys into the states. From then on the in-memory states are what callers see. Each change builds
 * a whole new set, assigns it, then writes its string back with apply.
 */
package com.dalnorel.androidtv

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object HiddenStore {
    private const val PREFS = "dalnorel_hidden"
    private const val K_CATS_LIVE = "cats_live"
    private const val K_CATS_VOD = "cats_vod"
    private const val K_CATS_SERIES = "cats_series"
    private const val K_ITEMS_LIVE = "items_live"
    private const val K_ITEMS_VOD = "items_vod"
    private const val K_ITEMS_SERIES = "items_series"

    /**
     * Selects which of the three category states, item states and matching preference keys a call
     * works on.
     */
    enum class Kind { LIVE, VOD, SERIES }

    // mutableStateOf → las pantallas que observan estos sets se re-recomponen
    // automáticamente al ocultar / mostrar algo desde cualquier pantalla.
    val hiddenCatsLive: MutableState<Set<String>> = mutableStateOf(emptySet<String>())
    val hiddenCatsVod: MutableState<Set<String>> = mutableStateOf(emptySet<String>())
    val hiddenCatsSeries: MutableState<Set<String>> = mutableStateOf(emptySet<String>())

    val hiddenItemsLive: MutableState<Set<Int>> = mutableStateOf(emptySet<Int>())
    val hiddenItemsVod: MutableState<Set<Int>> = mutableStateOf(emptySet<Int>())
    val hiddenItemsSeries: MutableState<Set<Int>> = mutableStateOf(emptySet<Int>())

    /**
     * Volatile so that the unlocked first check in ensureLoaded sees the true written by another
     * thread after it finished loading.
     */
    @Volatile private var initialized = false

    /**
     * Double-checked: the outer test skips locking once loaded, and the inner test stops a second
     * waiting thread from reloading and overwriting changes. The "" default means a missing key
     * loads as an empty set.
     */
    private fun ensureLoaded(ctx: Context) {
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            hiddenCatsLive.value = p.getString(K_CATS_LIVE, "")!!.splitNonBlank().toSet()
            hiddenCatsVod.value = p.getString(K_CATS_VOD, "")!!.splitNonBlank().toSet()
            hiddenCatsSeries.value = p.getString(K_CATS_SERIES, "")!!.splitNonBlank().toSet()
            // Example: a stored "12,,abc,7" splits to 12, blank, abc, 7; the blank is filtered and
            // abc fails toIntOrNull, leaving {12, 7}.
            hiddenItemsLive.value = p.getString(K_ITEMS_LIVE, "")!!.splitNonBlank().mapNotNull { it.toIntOrNull() }.toSet()
            hiddenItemsVod.value = p.getString(K_ITEMS_VOD, "")!!.splitNonBlank().mapNotNull { it.toIntOrNull() }.toSet()
            hiddenItemsSeries.value = p.getString(K_ITEMS_SERIES, "")!!.splitNonBlank().mapNotNull { it.toIntOrNull() }.toSet()
            initialized = true
        }
    }

    /**
     * An empty string splits to a single blank entry, which the filter drops, so no blank id ever
     * enters a set.
     */
    private fun String.splitNonBlank(): List<String> = split(',').filter { it.isNotBlank() }

    /** Devuelve el set observable de categorías ocultas. Si se llama desde
     *  Composition, las lecturas registran una subscripción y la pantalla se
     *  recompone al cambiar. */
    fun hiddenCats(ctx: Context, kind: Kind): Set<String> {
        ensureLoaded(ctx)
        return when (kind) {
            Kind.LIVE -> hiddenCatsLive.value
            Kind.VOD -> hiddenCatsVod.value
            Kind.SERIES -> hiddenCatsSeries.value
        }
    }

    fun hiddenItems(ctx: Context, kind: Kind): Set<Int> {
        ensureLoaded(ctx)
        return when (kind) {
            Kind.LIVE -> hiddenItemsLive.value
            Kind.VOD -> hiddenItemsVod.value
            Kind.SERIES -> hiddenItemsSeries.value
        }
    }

    /**
     * Adds when hidden is true and removes otherwise. Repeating a call leaves the set unchanged,
     * though the preference is still rewritten.
     */
    fun setCategoryHidden(ctx: Context, kind: Kind, catId: String, hidden: Boolean) {
        ensureLoaded(ctx)
        val target = when (kind) {
            Kind.LIVE -> hiddenCatsLive
            Kind.VOD -> hiddenCatsVod
            Kind.SERIES -> hiddenCatsSeries
        }
        val key = when (kind) {
            Kind.LIVE -> K_CATS_LIVE
            Kind.VOD -> K_CATS_VOD
            Kind.SERIES -> K_CATS_SERIES
        }
        // Assigning a fresh set rather than mutating the old one is what makes the state notify
        // observing screens.
        val newSet = if (hidden) target.value + catId else target.value - catId
        target.value = newSet
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(key, newSet.joinToString(",")).apply()
    }

    /**
     * Returns true if the item is hidden after the call. Example: with {5, 9}, toggling 5 gives
     * {9} and returns false.
     */
    fun toggleItemHidden(ctx: Context, kind: Kind, streamId: Int): Boolean {
        ensureLoaded(ctx)
        val target = when (kind) {
            Kind.LIVE -> hiddenItemsLive
            Kind.VOD -> hiddenItemsVod
            Kind.SERIES -> hiddenItemsSeries
        }
        val key = when (kind) {
            Kind.LIVE -> K_ITEMS_LIVE
            Kind.VOD -> K_ITEMS_VOD
            Kind.SERIES -> K_ITEMS_SERIES
        }
        val newSet = if (streamId in target.value) target.value - streamId else target.value + streamId
        target.value = newSet
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(key, newSet.joinToString(",")).apply()
        return streamId in newSet
    }

    /** Marca un item como oculto sin toggle (idempotente). */
    fun hideItem(ctx: Context, kind: Kind, streamId: Int) {
        ensureLoaded(ctx)
        val target = when (kind) {
            Kind.LIVE -> hiddenItemsLive
            Kind.VOD -> hiddenItemsVod
            Kind.SERIES -> hiddenItemsSeries
        }
        val key = when (kind) {
            Kind.LIVE -> K_ITEMS_LIVE
            Kind.VOD -> K_ITEMS_VOD
            Kind.SERIES -> K_ITEMS_SERIES
        }
        // Returning early skips both the state assignment and the preference write when the id is
        // already hidden.
        if (streamId in target.value) return
        val newSet = target.value + streamId
        target.value = newSet
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(key, newSet.joinToString(",")).apply()
    }

    /** Borra todo lo oculto (categorías + items) de todos los tipos. */
    fun clearAll(ctx: Context) {
        // Does not call ensureLoaded. SharedPreferences apply updates the in-memory preferences at
        // once, so a later first load still reads empty sets.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        hiddenCatsLive.value = emptySet()
        hiddenCatsVod.value = emptySet()
        hiddenCatsSeries.value = emptySet()
        hiddenItemsLive.value = emptySet()
        hiddenItemsVod.value = emptySet()
        hiddenItemsSeries.value = emptySet()
    }

    /** Regresa todas las categorías ocultas de un tipo a visibles, sin tocar
     *  los items ni los de los otros tipos. */
    fun clearKindCategories(ctx: Context, kind: Kind) {
        ensureLoaded(ctx)
        val target = when (kind) {
            Kind.LIVE -> hiddenCatsLive
            Kind.VOD -> hiddenCatsVod
            Kind.SERIES -> hiddenCatsSeries
        }
        val key = when (kind) {
            Kind.LIVE -> K_CATS_LIVE
            Kind.VOD -> K_CATS_VOD
            Kind.SERIES -> K_CATS_SERIES
        }
        // Removing the key instead of writing an empty string loads back the same way, because a
        // missing key defaults to "" and yields an empty set.
        target.value = emptySet()
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove(key).apply()
    }
}
