/*
 * Enum of the app's navigation destinations, each with its French display label.
 */
package com.dalnorel.androidtv

enum class NavRoute(val label: String) {
    HOME("Accueil"),
    MOVIES("Films"),
    SERIES("Séries"),
    LIVE("Live TV"),
    REPLAY("Replay"),
    EPG("Guide TV");

}
