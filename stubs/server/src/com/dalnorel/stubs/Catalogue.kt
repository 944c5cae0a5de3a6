// Stands for the panel's database: the catalogue of data.json, with EPG programmes computed from the clock.
package com.dalnorel.stubs

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal fun JsonObject.s(k: String): String? = this[k]?.jsonPrimitive?.contentOrNull
internal fun JsonObject.i(k: String): Int = this[k]?.jsonPrimitive?.intOrNull ?: 0

class Catalogue(file: File) {
    data class Programme(val title: String, val desc: String, val start: Long, val end: Long)

    private val root = Json.parseToJsonElement(file.readText()).jsonObject
    internal fun list(key: String): List<JsonObject> = root.getValue(key).jsonArray.map { it.jsonObject }
    internal fun map(key: String): JsonObject = root.getValue(key).jsonObject

    internal val users = list("users")
    internal val movies = list("movies")
    internal val series = list("series")
    internal val channels = list("channels")
    /** Every episode with its series and season number. */
    internal val episodes: List<Triple<JsonObject, Int, JsonObject>> = series.flatMap { se ->
        se.getValue("seasons").jsonObject.flatMap { (n, eps) -> eps.jsonArray.map { Triple(se, n.toInt(), it.jsonObject) } }
    }

    fun user(name: String?, pass: String?): JsonObject? = users.firstOrNull { it.s("username") == name && it.s("password") == pass }
    internal fun movie(id: Int?) = movies.firstOrNull { it.i("id") == id }
    internal fun episode(id: Int?) = episodes.firstOrNull { it.third.i("id") == id }
    internal fun channel(id: Int?) = channels.firstOrNull { it.i("id") == id }

    /** The guide of one EPG id: its templates repeated back to back from the epoch, cut to [from, to). */
    fun programmes(epgId: String?, from: Long, to: Long): List<Programme> {
        val templates = (root["epg"] as? JsonObject)?.get(epgId ?: "")?.jsonArray?.map { it.jsonObject } ?: return emptyList()
        val cycle = templates.sumOf { it.i("min") * 60L }
        val out = mutableListOf<Programme>()
        var start = from - Math.floorMod(from, cycle)
        while (start < to) for (t in templates) {
            val end = start + t.i("min") * 60L
            if (end > from && start < to) out += Programme(t.s("title")!!, t.s("desc").orEmpty(), start, end)
            start = end
        }
        return out
    }

    fun nowOn(epgId: String?, now: Long = System.currentTimeMillis() / 1000): Programme? = programmes(epgId, now, now + 1).firstOrNull()
}
