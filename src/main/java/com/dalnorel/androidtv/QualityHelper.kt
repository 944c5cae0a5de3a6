package com.dalnorel.androidtv

import androidx.compose.ui.graphics.Color

/**
 * Detecta calidad/resolución dentro del nombre del stream.
 *
 * Devuelve pair(short, color) o null si no se detectó ninguna.
 */
object QualityHelper {

    fun detect(name: String): Pair<String, Color>? {
        // Upper-casing makes every check case-insensitive, so "1080p" matches "1080P".
        val n = name.uppercase()
        // Branches are tried top to bottom and the first hit wins, so a name with both "4K" and
        // "1080p" is reported as 4K. Bare HD, TS and CAM need word boundaries, so HDR or HDCAM
        // never count as plain HD.
        return when {
            // 4K / UHD / 2160p
            n.contains("4K") ||
            n.contains("2160P") ||
            n.contains("UHD") -> "4K" to Color(0xFF9B59B6)

            // Full HD / 1080p
            n.contains("FHD") ||
            n.contains("FULLHD") ||
            n.contains("1080P") -> "FHD" to Color(0xFF3498DB)

            // HD / 720p
            n.contains("720P") ||
            Regex("\\bHD\\b").containsMatchIn(n) -> "HD" to Color(0xFF27AE60)

            // Ripping de DVD
            n.contains("DVDSCR") ||
            n.contains("DVDRIP") ||
            n.contains("DVD") -> "DVD" to Color(0xFFE67E22)

            // Cam / TS
            n.contains("HDCAM") ||
            n.contains("HDTS") ||
            Regex("\\bTS\\b").containsMatchIn(n) ||
            Regex("\\bCAM\\b").containsMatchIn(n) -> "CAM" to Color(0xFFE74C3C)

            else -> null
        }
    }
}
