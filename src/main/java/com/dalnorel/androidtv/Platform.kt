/*
 * Defines the streaming and replay platforms shown on the home row and platform page, each with a
 * brand color and lowercase keywords. PLATFORMS is a getter, so every read builds a new list and
 * calls backend again for each logo.
 */
package com.dalnorel.androidtv

import androidx.compose.ui.graphics.Color

/**
 * isReplay defaults to false, and only entries flagged true appear in REPLAY_PLATFORMS.
 */
data class Platform(
    val id: String,
    val name: String,
    val logo: String,
    val bg: Color,
    val keywords: List<String>,
    val isReplay: Boolean = false,
)

/** Les plateformes de la rangée de l'accueil (et de la page plateforme). */
val PLATFORMS: List<Platform> get() = listOf(
    Platform("netflix", "Netflix", backend("https://cdn.example/img/logo/netflix.png"), Color(0xFFE50914), listOf("netflix")),
    Platform("disney-plus", "Disney+", backend("https://cdn.example/img/logo/disney-plus.png"), Color(0xFF113CCF), listOf("disney+", "disney")),
    Platform("prime-video", "Prime Video", backend("https://cdn.example/img/logo/prime-video.png"), Color(0xFF00A8E1), listOf("prime video", "amazon")),
    Platform("canal-plus", "Canal+", backend("https://cdn.example/img/logo/canal-plus.png"), Color(0xFF1B1B1B), listOf("canal+", "canal plus")),
    Platform("apple-tv", "Apple TV+", backend("https://cdn.example/img/logo/apple-tv.png"), Color(0xFF333333), listOf("apple tv")),
    Platform("francetv", "France.tv", backend("https://cdn.example/img/logo/francetv.png"), Color(0xFF2B3990),
        listOf("france 2", "france 3", "france 4", "france 5", "franceinfo", "la 1ère"), isReplay = true),
    Platform("gp", "Replay Guadeloupe", backend("https://cdn.example/img/logo/gp.png"), Color(0xFF0E8C5A),
        listOf("guadeloupe"), isReplay = true),
)

/**
 * Filters again on each read, and with the list above it yields francetv and gp.
 */
val REPLAY_PLATFORMS: List<Platform> get() = PLATFORMS.filter { it.isReplay }
