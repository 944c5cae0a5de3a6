/*
 * Maps a content name to a language badge label and colour by testing the uppercased name against
 * fixed markers in order, where the first match wins.
 */
package com.dalnorel.androidtv

import androidx.compose.ui.graphics.Color

/**
 * Détecte la langue d'un contenu à partir de son nom.
 *
 * Retourne (label, couleur) ou null si langue inconnue.
 */
object LangHelper {
    fun detect(name: String): Pair<String, Color>? = when {
        name.uppercase().let { it.contains("VOSTFR") || it.contains("VOST") } ->
            "VOSTFR" to Color(0xFF8E44AD)
        name.uppercase().contains("MULTI") ->
            "MULTI" to Color(0xFF16A085)
        name.uppercase().let { it.contains("TRUEFRENCH") || it.contains("FRENCH") } ->
            "FR" to Color(0xFF2980B9)
        // Earlier checks match substrings anywhere, while these need word boundaries: "FILM VF
        // 1080P" gives VF, but "VFX" does not match.
        Regex("\\bVF\\b").containsMatchIn(name.uppercase()) ->
            "VF" to Color(0xFF2980B9)
        Regex("\\bFR\\b").containsMatchIn(name.uppercase()) ->
            "FR" to Color(0xFF2980B9)
        Regex("\\bVO\\b").containsMatchIn(name.uppercase()) ->
            "VO" to Color(0xFF7F8C8D)
        Regex("\\bEN\\b").containsMatchIn(name.uppercase()) ->
            "EN" to Color(0xFFC0392B)
        else -> null
    }
}
