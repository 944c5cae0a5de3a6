/*
 * Maps a string id to one of a fixed list of avatar image URLs, so a profile without a chosen
 * avatar still gets a picture. The same id always maps to the same URL.
 */
package com.dalnorel.androidtv

object ProfileAvatars {
    private const val BASE = "https://remote-hub.example/avatars"

    val all: List<String> = listOf(
        "$BASE/avatar_11_1775787610789.png",
        "$BASE/avatar_12_1775787610790.png",
        "$BASE/avatar_13_1775787610790.png",
        "$BASE/avatar_14_1775787610790.png",
        "$BASE/avatar_15_1775787610790.png",
        "$BASE/avatar_16_1775787610790.png",
        "$BASE/avatar_17_1775787610791.png",
        "$BASE/avatar_18_1775787610791.png",
        "$BASE/avatar_19_1775787610791.png",
        "$BASE/avatar_20_1775787610791.png",
        "$BASE/avatar_21_1775787610791.png",
        "$BASE/avatar_22_1775787610791.png",
        "$BASE/avatar_23_1775787610792.png",
        "$BASE/avatar_24_1775787610792.png",
        "$BASE/avatar_25_1775787610792.png",
        "$BASE/avatar_26_1778791128.png",
    )

    fun defaultFor(id: String): String {
        // The hash is made non-negative and reduced modulo the list size (16), so an id whose hash
        // is 35 gives 35 % 16 = 3, the fourth URL.
        val idx = Math.abs(id.hashCode()) % all.size
        return all[idx]
    }
}
