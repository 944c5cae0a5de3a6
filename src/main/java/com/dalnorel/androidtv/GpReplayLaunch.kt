/*
 * Builds an Intent for PlayerActivity that carries a GP replay playlist URL limited to the
 * program's time window and a marked title, then starts it.
 */
package com.dalnorel.androidtv

import android.content.Context
import android.content.Intent

/**
 * Abre el replay de un programa GP en el PlayerActivity nativo.
 */
internal class GpReplayLaunch(
    private val context: Context,
    private val program: GpProgram,
) : () -> Unit {
    override fun invoke() {
        val intent = Intent(context, PlayerActivity::class.java).apply {
            // A start of 100 and an end of 200 append ?from=100&to=200.
            putExtra(
                "url",
                backend("https://media.example/api/replay/gp/playlist") +
                    "?from=${program.start}&to=${program.end}",
            )
            putExtra("title", "↺ ${program.title}")
        }
        context.startActivity(intent)
    }
}
