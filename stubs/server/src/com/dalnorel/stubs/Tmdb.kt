// Stands for TMDB (api.themoviedb.org /3, image.tmdb.org /t/p), Wikidata's SPARQL endpoint and the backend's YouTube interviews, from tmdb.json.
package com.dalnorel.stubs

import java.io.File
import java.text.Normalizer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse

internal object Tmdb {
    private val root by lazy { Json.parseToJsonElement(File("stubs/server/tmdb.json").readText()).jsonObject }
    private fun titles(type: String) = root.getValue(type).jsonArray.map { it.jsonObject }
    private val people by lazy { root.getValue("person").jsonArray.map { it.jsonObject } }
    private fun person(id: Int?) = people.firstOrNull { it.i("id") == id }
    private fun JsonObject.arr(k: String) = this[k]?.jsonArray ?: JsonArray(emptyList())

    fun handle(url: HttpUrl): MockResponse {
        val seg = url.pathSegments
        return when {
            seg[0] == "t" -> image(seg.last())
            // Every video's thumbnail is the same 320×180 PNG, even for a .jpg path, where YouTube
            // serves that video's own JPEG.
            seg[0] == "vi" -> bytes(png(320, 180, 0xC62828), "image/png", null)
            seg[0] == "sparql" -> wikidata(url.queryParameter("query").orEmpty())
            url.encodedPath == "/api/youtube/interviews" -> interviews(url.queryParameter("name"))
            // Title search always gives page 1 and no total_pages, and person search gives only
            // results, with no page or totals; TMDB's search answers carry page, total_pages and
            // total_results for both.
            seg.size == 3 && seg[1] == "search" -> search(seg[2], url.queryParameter("query").orEmpty())
            seg.size == 3 && seg[1] == "person" -> personDetails(seg[2].toIntOrNull())
            seg.size >= 3 && (seg[1] == "movie" || seg[1] == "tv") -> {
                val t = titles(seg[1]).firstOrNull { it.i("id") == seg[2].toIntOrNull() } ?: return notFound()
                when (seg.getOrNull(3)) {
                    null -> json(details(seg[1], t, url.queryParameter("append_to_response").orEmpty().split(",")))
                    "images" -> json(buildJsonObject {
                        // Only two made-up backdrops per title (vote counts 9 and 8); TMDB's
                        // images answer also has id, posters and logos.
                        putJsonArray("backdrops") { for (k in 1..2) add(buildJsonObject { put("file_path", "/b${t.i("id")}-$k.png"); put("vote_count", 10 - k) }) }
                    })
                    "videos" -> json(buildJsonObject { put("results", videos(t)) })
                    else -> notFound()
                }
            }
            else -> notFound()
        }
    }

    /**
     * TMDB's not-found body also carries "success": false.
     */
    private fun notFound() = json(buildJsonObject { put("status_code", 34); put("status_message", "The resource you requested could not be found.") }, 404)

    /** Backdrops (/b…) are wide, every other picture is a portrait. */
    private fun image(file: String): MockResponse =
        bytes(if (file.startsWith("b")) png(320, 180, 0x37474F) else png(200, 300, 0x5D4037), "image/png", null)

    private fun fold(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").lowercase().trim()

    /** The type's own title field and date field. */
    private fun summary(type: String, t: JsonObject) = buildJsonObject {
        put("id", t.i("id")); put(if (type == "tv") "name" else "title", t.s("title")); put("overview", t.s("overview"))
        put("poster_path", "/p${t.i("id")}.png"); put("backdrop_path", "/b${t.i("id")}.png")
        put(if (type == "tv") "first_air_date" else "release_date", t.s("date"))
    }

    private fun search(type: String, query: String): MockResponse {
        val q = fold(query)
        if (type == "person") return json(buildJsonObject {
            put("results", JsonArray(people.filter { q.isNotEmpty() && fold(it.s("name")!!).contains(q) }.map { p ->
                buildJsonObject { put("id", p.i("id")); put("name", p.s("name")); put("profile_path", "/h${p.i("id")}.png") }
            }))
        })
        val hits = titles(type).filter { q.isNotEmpty() && (fold(it.s("title")!!).contains(q) || fold(it.s("original")!!).contains(q)) }
        return json(buildJsonObject { put("page", 1); put("results", JsonArray(hits.map { summary(type, it) })); put("total_results", hits.size) })
    }

    private fun videos(t: JsonObject) = JsonArray(t.arr("videos").map { v ->
        val a = v.jsonArray.map { it.jsonPrimitive.content }
        buildJsonObject { put("key", a[0]); put("name", a[1]); put("type", a[2]); put("official", a[3].toBoolean()); put("site", "YouTube") }
    })

    private fun details(type: String, t: JsonObject, append: List<String>) = buildJsonObject {
        summary(type, t).forEach { (k, v) -> put(k, v) }
        put(if (type == "tv") "original_name" else "original_title", t.s("original"))
        if (type == "tv") putJsonArray("episode_run_time") { add(JsonPrimitive(t.i("runtime"))) } else put("runtime", t.i("runtime"))
        put("vote_average", t.s("vote")!!.toDouble())
        // Genre ids are positions in the title's list (1, 2, …), not TMDB's fixed genre ids.
        put("genres", JsonArray(t.arr("genres").mapIndexed { k, g -> buildJsonObject { put("id", k + 1); put("name", g.jsonPrimitive.content) } }))
        if ("credits" in append) putJsonObject("credits") {
            put("cast", JsonArray(t.arr("cast").map { c ->
                val (pid, role) = c.jsonArray.map { it.jsonPrimitive.content }
                buildJsonObject { put("id", pid.toInt()); put("name", person(pid.toInt())?.s("name")); put("character", role); put("profile_path", "/h$pid.png") }
            }))
        }
        if ("videos" in append) putJsonObject("videos") { put("results", videos(t)) }
        if ("similar" in append) putJsonObject("similar") {
            put("results", JsonArray(t.arr("similar").mapNotNull { id -> titles(type).firstOrNull { it.i("id") == id.jsonPrimitive.content.toInt() }?.let { summary(type, it) } }))
        }
    }

    /** The person with the credits computed from every title's cast. */
    private fun personDetails(id: Int?): MockResponse {
        val p = person(id) ?: return notFound()
        return json(buildJsonObject {
            put("id", p.i("id")); put("name", p.s("name")); put("biography", p.s("bio")); put("profile_path", "/h${p.i("id")}.png")
            put("birthday", p.s("birthday")); put("deathday", p.s("deathday")); put("place_of_birth", p.s("place"))
            // The same department, gender, popularity and empty also_known_as for every person,
            // where TMDB gives each person's own.
            put("known_for_department", "Acting"); put("gender", 0); put("popularity", 12.5); putJsonArray("also_known_as") {}
            putJsonObject("external_ids") { put("imdb_id", p.s("imdb")?.ifEmpty { null }) }
            putJsonObject("combined_credits") {
                put("cast", JsonArray(listOf("movie", "tv").flatMap { type ->
                    titles(type).mapNotNull { t ->
                        val role = t.arr("cast").map { it.jsonArray }.firstOrNull { it[0].jsonPrimitive.content.toInt() == p.i("id") } ?: return@mapNotNull null
                        buildJsonObject {
                            summary(type, t).forEach { (k, v) -> put(k, v) }
                            put("media_type", type); put("character", role[1].jsonPrimitive.content)
                        }
                    }
                }))
            }
        })
    }

    /** Answers the app's one SPARQL query (a person by IMDb id) as Wikidata would: one row per spouse × award. */
    private fun wikidata(query: String): MockResponse {
        // Only the IMDb id is read from the query; the rest of it is not run as Wikidata would.
        val imdb = Regex("wdt:P345 \"([^\"]+)\"").find(query)?.groupValues?.get(1)
        val p = people.firstOrNull { imdb != null && it.s("imdb") == imdb }
        fun lit(v: String) = buildJsonObject { put("type", "literal"); put("value", v) }
        val rows = if (p == null) emptyList() else {
            val spouses = p.arr("spouses").map { it.jsonPrimitive.content }.ifEmpty { listOf(null) }
            val awards = p.arr("awards").map { it.jsonPrimitive.content }.ifEmpty { listOf(null) }
            spouses.flatMap { sp -> awards.map { aw ->
                buildJsonObject {
                    p.s("height")?.takeIf { it.isNotEmpty() }?.let { put("height", lit(it)) }
                    sp?.let { put("spouseLabel", lit(it)) }; aw?.let { put("awardLabel", lit(it)) }
                }
            } }
        }
        return json(buildJsonObject {
            putJsonObject("head") { putJsonArray("vars") { add(JsonPrimitive("height")) } }
            putJsonObject("results") { put("bindings", JsonArray(rows)) }
        })
    }

    private fun interviews(name: String?): MockResponse {
        val p = people.firstOrNull { it.s("name").equals(name, ignoreCase = true) }
        return json(buildJsonObject {
            put("videos", JsonArray(p?.arr("interviews")?.map { v ->
                val (key, title, channel) = v.jsonArray.map { it.jsonPrimitive.content }
                buildJsonObject { put("videoId", key); put("title", title); put("channel", channel); put("thumbnail", "http://${StandIn.start()}/vi/$key/mqdefault.jpg") }
            } ?: emptyList()))
        })
    }
}
