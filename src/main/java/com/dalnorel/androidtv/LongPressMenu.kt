/*
 * Builds the long-press menus for content tiles and attaches them to Compose elements. cardActions
 * adds click handling to a modifier, and a long press calls showOptionsMenu, which shows a dialog
 * of option labels and runs the option picked. The builder functions create option lists for
 * history, movie or series, and live tiles. Their actions read or write LocalStore or HiddenStore
 * and show a Toast. Every favorite toggle goes through toggleFavoriteAndNotify, so FavoritesBus is
 * bumped after each change.
 */
package com.dalnorel.androidtv

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

/** Toggle a favorite and notify listeners. */
fun toggleFavoriteAndNotify(ctx: Context, entry: FavoriteEntry): Boolean {
    val r = LocalStore.toggleFavorite(ctx, entry)
    // Bumped after the store write, whatever the result, so listeners read the updated favorites;
    // callers treat a true result as "now a favorite".
    FavoritesBus.bump()
    return r
}

/**
 * Helper Compose : branche un combinedClickable (click + long-press).
 * Sans options, un simple clickable est utilisé.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Modifier.cardActions(
    onClick: () -> Unit,
    options: List<LongPressOption>,
): Modifier {
    val ctx = LocalContext.current
    // With no options there is nothing to show on long press, so a plain clickable is used and no
    // empty dialog can open.
    if (options.isEmpty()) {
        return this.clickable(onClick = onClick)
    }
    // Remembered so the same interaction source survives recomposition of the tile.
    val interactionSource = remember { MutableInteractionSource() }
    // Passing indication = null means this path draws no press feedback, unlike the clickable path
    // above.
    return this.combinedClickable(
        interactionSource = interactionSource,
        indication = null,
        onClick = onClick,
        onLongClick = {
            showOptionsMenu(ctx, options)
        },
    )
}

fun showOptionsMenu(ctx: Context, options: List<LongPressOption>) {
    // Labels keep the list order, so the dialog's index `which` maps straight back to
    // options[which].
    val items = options.map { it.label }.toTypedArray()
    AlertDialog.Builder(ctx, android.R.style.Theme_Material_Light_Dialog_Alert)
        .setItems(items) { _, which ->
            try { options[which].action() } catch (_: Exception) {}
        }
        .setNegativeButton("Annuler", null)
        .show()
}

// ─── Builders standards ────────────────────────

fun historyTileOptions(ctx: Context, entry: HistoryEntry, onChange: () -> Unit): List<LongPressOption> = listOf(
    LongPressOption("Retirer de l'historique") {
        val cur = LocalStore.getHistory(ctx).toMutableList()
        // Removes every entry with the same kind and id, not just the first, then writes the whole
        // list back.
        cur.removeAll { it.kind == entry.kind && it.id == entry.id }
        LocalStore.setHistory(ctx, cur)
        Toast.makeText(ctx, "Retiré de l'historique", Toast.LENGTH_SHORT).show()
        onChange()
    },
    LongPressOption("Marquer comme vu (effacer progression)") {
        val cur = LocalStore.getHistory(ctx).toMutableList()
        // Only the first match is reset to position 0; if none is found nothing is written, but
        // the Toast still shows.
        val i = cur.indexOfFirst { it.kind == entry.kind && it.id == entry.id }
        if (i >= 0) {
            cur[i] = cur[i].copy(positionMs = 0L)
            LocalStore.setHistory(ctx, cur)
        }
        Toast.makeText(ctx, "Marqué comme vu", Toast.LENGTH_SHORT).show()
        onChange()
    },
    LongPressOption("Ajouter aux favoris") {
        // Toggles, so a tile that is already a favorite is removed; the Toast reports the actual
        // result.
        val on = toggleFavoriteAndNotify(ctx, FavoriteEntry(entry.kind, entry.id, entry.title, entry.poster, entry.ext))
        Toast.makeText(ctx, if (on) "Ajouté aux favoris" else "Retiré des favoris", Toast.LENGTH_SHORT).show()
    },
)

fun movieTileOptions(ctx: Context, kind: String, id: Int, title: String, poster: String?, ext: String?): List<LongPressOption> = listOf(
    LongPressOption(
        if (LocalStore.isFavorite(ctx, kind, id)) "Retirer des favoris" else "Ajouter aux favoris"
    ) {
        val on = toggleFavoriteAndNotify(ctx, FavoriteEntry(kind, id, title, poster, ext))
        Toast.makeText(ctx, if (on) "Ajouté aux favoris" else "Retiré des favoris", Toast.LENGTH_SHORT).show()
    },
    LongPressOption("Marquer comme vu") {
        // Pushed with the current time and position 0, meaning no saved progress.
        LocalStore.pushHistory(ctx, HistoryEntry(kind, id, title, poster, ext, System.currentTimeMillis(), 0L))
        Toast.makeText(ctx, "Marqué comme vu", Toast.LENGTH_SHORT).show()
    },
    LongPressOption("Retirer de l'historique") {
        val cur = LocalStore.getHistory(ctx).toMutableList()
        cur.removeAll { it.kind == kind && it.id == id }
        LocalStore.setHistory(ctx, cur)
        Toast.makeText(ctx, "Retiré de l'historique", Toast.LENGTH_SHORT).show()
    },
    LongPressOption("🙈 Masquer ce contenu") {
        // Any kind other than "series" is hidden as VOD.
        val kindEnum = if (kind == "series") HiddenStore.Kind.SERIES else HiddenStore.Kind.VOD
        HiddenStore.hideItem(ctx, kindEnum, id)
        Toast.makeText(ctx, "« $title » masqué — gérez la liste dans Réglages → Masquer", Toast.LENGTH_LONG).show()
    },
)

fun liveTileOptions(ctx: Context, streamId: Int, channelName: String, logoUrl: String? = null): List<LongPressOption> = listOf(
    LongPressOption(
        if (LocalStore.isFavorite(ctx, "live", streamId)) "♥ Retirer des favoris" else "♡ Ajouter aux favoris"
    ) {
        // Live favorites use kind "live" with a null ext.
        val on = toggleFavoriteAndNotify(ctx, FavoriteEntry("live", streamId, channelName, logoUrl, null))
        Toast.makeText(ctx, if (on) "Chaîne ajoutée aux favoris" else "Chaîne retirée des favoris", Toast.LENGTH_SHORT).show()
    },
    LongPressOption("🙈 Masquer cette chaîne") {
        HiddenStore.hideItem(ctx, HiddenStore.Kind.LIVE, streamId)
        Toast.makeText(ctx, "« $channelName » masquée — gérez la liste dans Réglages → Masquer", Toast.LENGTH_LONG).show()
    },
    LongPressOption("↺ Guide Replay") {
        val intent = Intent(ctx, EPGActivity::class.java)
        intent.putExtra("stream_id", streamId)
        // NEW_TASK lets the activity start from a Context that may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
    },
)
