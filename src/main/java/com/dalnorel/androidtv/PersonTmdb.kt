/*
 * Fetches a person's profile from the TMDB person endpoint, with credits and external ids
 * requested in the same call, and turns the JSON into a PersonDetails value. When an IMDb id comes
 * back, WikidataExtra.fetch supplies height, spouses and awards. Results are kept in an in-memory
 * map keyed by person id. A failure returns null and is logged. PersonDetails also computes an age
 * from the stored date strings.
 */
package com.dalnorel.androidtv

import android.util.Log
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Person info via TMDB (API key) : biography, photo, age, known works.
 */
object PersonTmdb {
    /**
     * Both URLs are custom getters, so backend is called again on every access, not once at load.
     */
    private val BASE get() = backend("https://api.themoviedb.org/3")
    private val IMG get() = backend("https://image.tmdb.org/t/p")
    private const val KEY = "YOUR_TMDB_API_KEY"

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    private val client = OkHttpClient()
    /**
     * A stored null does not short-circuit in fetch, because only non-null entries are returned
     * from here. An id that failed before is therefore requested again. Entries are never removed.
     */
    private val cache = mutableMapOf<Int, PersonDetails?>()

    data class PersonCredit(
        val title: String,
        val poster: String?,
        val character: String,
        val year: String,
        val kind: String,
    )

    data class PersonDetails(
        val name: String,
        val biography: String,
        val profile: String?,
        val birthday: String,    // YYYY-MM-DD
        val deathday: String,
        val placeOfBirth: String,
        val knownFor: String,
        val gender: Int,
        val popularity: Double,
        val aliases: List<String>,
        val credits: List<PersonCredit>,
        val imdbId: String,
        // Wikidata enrichment (spouses, awards, height)
        val height: String,
        val spouses: List<String>,
        val awards: List<String>,
    ) {
        // Returns null for a blank birthday or any parse failure. With no deathday, end stays at
        // the current date, so a living person's age follows the clock. Calendar.MONTH is
        // zero-based on both sides, so the comparison is unaffected.
        val age: Int? get() {
            if (birthday.isBlank()) return null
            return try {
                val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
                val born = java.util.Calendar.getInstance().apply { time = sdf.parse(birthday)!! }
                val end = java.util.Calendar.getInstance().apply {
                    if (deathday.isNotBlank()) time = sdf.parse(deathday)!!
                }
                val y = end.get(java.util.Calendar.YEAR) - born.get(java.util.Calendar.YEAR)
                // One year is taken off until the anniversary (month, then day) is reached: born
                // 1980-06-15, end 2020-03-01 gives 40, and March before June makes it 39.
                val md = { c: java.util.Calendar -> c.get(java.util.Calendar.MONTH) * 100 + c.get(java.util.Calendar.DAY_OF_MONTH) }
                if (md(end) < md(born)) y - 1 else y
            } catch (_: Exception) { null }
        }
    }

    /** Full profile via person/{id}?append_to_response=combined_credits,external_ids. */
    fun fetch(id: Int): PersonDetails? {
        // The network call below blocks the calling thread.
        cache[id]?.let { return it }
        return try {
            val url = "$BASE/person/$id?api_key=$KEY&language=fr-FR&append_to_response=combined_credits,external_ids"
            val req = Request.Builder().url(url).build()
            val res = client.newCall(req).execute()
            // A non-success status stores null, closes the response and returns null.
            if (!res.isSuccessful) return null.also { cache[id] = null; res.close() }
            // A missing body returns null without touching the cache.
            val root = json.parseToJsonElement(res.body?.string() ?: return null).jsonObject

            val name = root["name"]?.jsonPrimitive?.contentOrNull ?: "Acteur"
            val bio = root["biography"]?.jsonPrimitive?.contentOrNull ?: ""
            val profilePath = root["profile_path"]?.jsonPrimitive?.contentOrNull
            val birthday = root["birthday"]?.jsonPrimitive?.contentOrNull ?: ""
            val deathday = root["deathday"]?.jsonPrimitive?.contentOrNull ?: ""
            val placeOfBirth = root["place_of_birth"]?.jsonPrimitive?.contentOrNull ?: ""
            val knownFor = root["known_for_department"]?.jsonPrimitive?.contentOrNull ?: ""
            // Gender falls back to 0 when the field is absent or not an integer.
            val gender = root["gender"]?.jsonPrimitive?.intOrNull ?: 0
            // The value is read as text and then parsed, so a number sent as a quoted string still
            // counts. Anything unparsable becomes 0.0.
            val popularity = root["popularity"]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull() ?: 0.0
            // JSON null entries are dropped before the first five aliases are kept.
            val aliases = root["also_known_as"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull }?.take(5) ?: emptyList()

            val externalIds = root["external_ids"]?.jsonObject
            val imdbId = externalIds?.get("imdb_id")?.jsonPrimitive?.contentOrNull ?: ""

            val combined = root["combined_credits"]?.jsonObject
            val cast = combined?.get("cast")?.jsonArray
            val credits = cast?.mapNotNull { el ->
                val o = el.jsonObject
                val type = o["media_type"]?.jsonPrimitive?.contentOrNull ?: "movie"
                // Films carry "title" and series carry "name". An entry with neither is skipped.
                val title = (o["title"] ?: o["name"])?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                val character = o["character"]?.jsonPrimitive?.contentOrNull ?: ""
                val posterPath = o["poster_path"]?.jsonPrimitive?.contentOrNull
                val year = (o["release_date"] ?: o["first_air_date"])?.jsonPrimitive?.contentOrNull ?: ""
                // Only the first four characters of the date are kept as the year, e.g.
                // "2014-11-05" gives "2014".
                PersonCredit(title, posterPath?.let { "$IMG/w342$it" }, character, year.take(4), type)
            }
                ?.sortedByDescending { it.year }
                ?.take(50)
                ?: emptyList()

            // Wikidata enrichment (height, spouses, awards), only when an IMDb id is known.
            val wd = if (imdbId.isNotBlank()) {
                WikidataExtra.fetch(imdbId)
            } else {
                // Without an IMDb id, blank height and empty lists are used instead.
                WikidataExtra.Extras("", emptyList(), emptyList())
            }

            // Only this successful result is written to the cache and then returned.
            PersonDetails(
                name = name,
                biography = bio,
                profile = profilePath?.let { "$IMG/h632$it" },
                birthday = birthday,
                deathday = deathday,
                placeOfBirth = placeOfBirth,
                knownFor = knownFor,
                gender = gender,
                popularity = popularity,
                aliases = aliases,
                credits = credits,
                imdbId = imdbId,
                height = wd.height,
                spouses = wd.spouses,
                awards = wd.awards,
            ).also { cache[id] = it }
        } catch (e: Exception) { Log.w("Person", "failed", e); null }
    }
}
