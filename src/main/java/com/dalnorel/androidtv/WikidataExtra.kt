/*
 * Runs a single SPARQL query against Wikidata for the person whose IMDb id property matches, and
 * folds the result rows into a height plus spouse and award labels. Because the three OPTIONAL
 * clauses are independent, the endpoint returns one row for each spouse/award combination. fetch
 * therefore walks every row, keeps the first height, and removes duplicate labels while keeping
 * the order they first appeared in.
 */
package com.dalnorel.androidtv

import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Person facts TMDB lacks (height, spouses, awards), read from Wikidata by IMDb id (P345).
 * Blocking; any failure gives empty extras.
 */
object WikidataExtra {
    /**
     * height is "" when unknown; both lists keep the order in which their labels first appeared in
     * the rows.
     */
    data class Extras(val height: String, val spouses: List<String>, val awards: List<String>)

    /**
     * Declared as a getter, so backend() is called again on every access.
     */
    private val SPARQL get() = backend("https://query.wikidata.org/sparql")
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    fun fetch(imdbId: String): Extras {
        val empty = Extras("", emptyList(), emptyList())
        return try {
            // Height as normalised amount (metres); labels in French, else English.
            val query = """
                SELECT ?height ?spouseLabel ?awardLabel WHERE {
                  ?p wdt:P345 "${imdbId.replace("\"", "")}" .
                  OPTIONAL { ?p p:P2048/psn:P2048/wikibase:quantityAmount ?height . }
                  OPTIONAL { ?p wdt:P26 ?spouse . }
                  OPTIONAL { ?p wdt:P166 ?award . }
                  SERVICE wikibase:label { bd:serviceParam wikibase:language "fr,en". }
                }
            """.trimIndent()
            val req = Request.Builder()
                .url("$SPARQL?format=json&query=" + URLEncoder.encode(query, "UTF-8"))
                // Wikidata refuses clients without a descriptive User-Agent.
                .header("User-Agent", "DalnorelPlayer/5 (Android TV)")
                .header("Accept", "application/sparql-results+json")
                .build()
            val body = client.newCall(req).execute()
                .use { if (it.isSuccessful) it.body?.string() else null } ?: return empty
            val rows = JSONObject(body).getJSONObject("results").getJSONArray("bindings")
            var height = ""
            val spouses = LinkedHashSet<String>()
            val awards = LinkedHashSet<String>()
            for (i in 0 until rows.length()) {
                val r = rows.getJSONObject(i)
                r.optJSONObject("height")?.optString("value")?.toDoubleOrNull()?.let {
                    // Only the first numeric height is used, formatted with the French decimal
                    // comma; for example, 1.83 becomes "1,83 m".
                    if (height.isEmpty()) height = String.format(Locale.FRANCE, "%.2f m", it)
                }
                // The sets drop the repeats that the row cross-product produces, and blank labels
                // are skipped.
                r.optJSONObject("spouseLabel")?.optString("value")?.takeIf { it.isNotBlank() }?.let { spouses.add(it) }
                r.optJSONObject("awardLabel")?.optString("value")?.takeIf { it.isNotBlank() }?.let { awards.add(it) }
            }
            Extras(height, spouses.toList(), awards.toList())
        } catch (_: Exception) {
            empty
        }
    }
}
