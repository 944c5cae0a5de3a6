package com.dalnorel.androidtv

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * TMDB client + title cleaning.
 */
object TmdbClient {

    private const val KEY = "YOUR_TMDB_API_KEY"
    private val BASE get() = backend("https://api.themoviedb.org/3")
    private val IMG get() = backend("https://image.tmdb.org/t/p")

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    data class TmdbEntry(
        val id: Int,                // TMDB id
        val backdrop: String?,      // URL image de fond (w1280)
        val poster: String?,        // URL affiche (w500)
        val overview: String,
    )
    data class CastMember(val id: Int, val name: String, val character: String, val profile: String?)
    data class SimilarItem(val tmdbId: Int, val title: String, val poster: String?)
    data class BonusVideo(
        val key: String,
        val title: String,
        val type: String,
        val site: String,
        val official: Boolean,
        val thumbnail: String,
    )
    data class TmdbDetails(
        val backdrop: String?, val poster: String?, val overview: String,
        val year: String, val runtime: Int, val rating: Double, val genres: List<String>,
        val originalTitle: String,
        val cast: List<CastMember>, val trailerKey: String?, val similar: List<SimilarItem>,
        // Contenu bonus
        val bonusVideos: List<BonusVideo> = emptyList(),
        // URLs complètes des backdrops supplémentaires (TMDB Images)
        val extraBackdrops: List<String> = emptyList(),
    )

    // ----- Title cleaning -----

    /** Préfixes provider / langue considérés comme du bruit en tête de titre,
     *  devant un " | " ou suivis d'un séparateur / espace. */
    private val LEADING_PROVIDER_PREFIXES = setOf(
        // diffusteurs / chaines connues
        "D+", "DP", "NF", "AMZ", "AMC", "AT", "AT+",
        "HBO", "HMAX", "MAX", "DIS", "DSNY",
        "HULU", "PCOC", "PEACOCK", "PMNT",
        "STZ", "STARZ", "OCS",
        "RMC", "TF1", "M6", "MYTF1",
        // anime
        "CRUN", "CR", "CCN", "DRZL",
        // sport / autres
        "CANAL", "CANAL+", "CPLUS", "C+", "BEIN", "PARA", "PARA+",
        "PRIME", "APPLE", "ATV", "ATV+",
        "DISNEY", "NETFLIX",
        // langues / régions fréquentes
        "FR", "EN", "US", "UK", "BE", "CA", "ES", "DE", "IT", "PT", "AR",
        "TR", "RU", "JP", "KR", "CN", "LAT", "BR", "MX",
        "NL", "PL", "SE",
        // qualité-style en avant
        "VF", "VO", "VOST", "VOSTFR", "VFF", "VFQ",
        "MULTI", "MULTI-VF", "LATINO", "ARABIC", "SPA", "ESP",
        "GER", "ITA", "POR",
    )

    /** Tokens de bruit (providers + qualité / codec / tags divers), en majuscules.
     *  Servent à reconnaître les préfixes de titre à retirer. */
    private val NOISE_TOKENS = (
        LEADING_PROVIDER_PREFIXES + setOf(
            "4K", "UHD", "FHD", "HD", "HDR", "HDR10", "HDR10+", "DV", "DOLBYVISION",
            "HEVC", "H265", "H.265", "X265", "X264", "H264", "H.264",
            "2160P", "1080P", "720P", "480P", "360P",
            "WEBRIP", "WEB-DL", "WEBDL", "BLURAY", "BDRIP", "BRRIP", "DVDRIP", "HDTV", "HDRIP",
            "HDCAM", "HDTS", "REMUX",
            "DOLBY", "ATMOS", "AC3", "AAC", "DTS", "TRUEHD",
            "EAC3", "DDP",
            "VIP", "HQ", "EXCLUSIVE", "EXCLU", "NEW", "FAST",
            "MULTI", "MULTI-VF", "MULTI-VFF", "MULTI-VFQ",
            // Codes de langue / sous-type utilisés comme «initiales» langue ou suffixe short
            "DO", "DOC", "DOCU", "SR", "SO", "AM", "OG", "OR",
            // Étoiles / emoji stars (utilisées comme séparateurs)
            "★", "★★", "★★★", "★★★★", "★★★★★",
        )
    ).map { it.uppercase() }.toSet()

    fun cleanTitle(raw: String): String {
        var t = raw

        // 0) Préfixes décoratifs en tête de nom : ❗, →, ✧, etc.
        //    On retire tout caractère initial hors ASCII alnum, '+', crochet/parenthèse ouvrant (tags
        //    traités plus bas) et latin accentué (U+00C0–U+017F).
        var prev: String
        // Each pass can expose a new layer, for example "✧ FR | [4K] HEVC - Titre". Twelve passes
        // bound the work on pathological input.
        repeat(12) {
            prev = t
            t = t.replace(Regex("""^[^A-Za-z0-9+\[(\u00C0-\u017F]+"""), "")
            // NB Barre de séparation unique en tête → bruit (provider prefix décoratif)
            val pi = t.indexOf('|')
            // The pipe must fall within the first 40 characters. Example: "FR | Titre" has pi = 3
            // and head "FR", which is a noise token, so t becomes "Titre". "Star Wars | Titre" is
            // kept.
            if (pi in 1..40) {
                val head = t.substring(0, pi).trim()
                if (head.isNotEmpty()) {
                    val toks = head.split(Regex("""[\s\-+/_]+""")).filter { it.isNotBlank() }
                    // Tokens are split on spaces, '-', '+', '/' and '_', so "MULTI-VF" is checked
                    // as "MULTI" and "VF". Every token must be noise, or the head is kept.
                    if (toks.isNotEmpty() && toks.all { it.uppercase() in NOISE_TOKENS }) {
                        t = t.substring(pi + 1).trimStart()
                    }
                } else {
                    t = t.substring(pi + 1).trimStart()
                }
            }
            // Crochet d'ouverture contenant des tags seuls : [FR], [4K], [HEVC]…
            val tag = Regex("""^[\[(]\s*([A-Z0-9+]{1,8})\s*[\])]\s*""", RegexOption.IGNORE_CASE).find(t)
            if (tag != null && tag.groupValues[1].uppercase() in NOISE_TOKENS) t = t.substring(tag.range.last + 1)
            // Tag bare-bones en début de chaîne : "FR - …", "4K | …"
            // Retiré seulement si le token, écrit en majuscules, fait partie de NOISE_TOKENS.
            val lead = Regex("""^([A-Z0-9+]{1,8})\s*[\|\-:]?\s+""").find(t)
            // The tag must be followed by whitespace, so "FR - Titre" and "4K Titre" lose the tag
            // but "FR:Titre" does not. Only tags found in NOISE_TOKENS are removed.
            if (lead != null && lead.groupValues[1].uppercase() in NOISE_TOKENS) {
                t = t.substring(lead.range.last + 1)
            }
            // return@repeat only ends the current pass. The remaining passes still run but change
            // nothing once t is stable.
            if (t == prev) return@repeat
        }

        // 1) Tags inclus entre crochet/parenthèse : [VOSTFR], [MULTI-VF], [VF HEVC 4K]…
        val qualityPattern =
            "4K|UHD|FHD|HDR|HDR10|HDRPLUS|DV|DOLBYVISION|HEVC|H\\.?265|H\\.?264|X\\.?265|X\\.?264|2160P|1080P|720P|480P|360P|" +
            "WEBRIP|WEB-?DL|WEBDLRIP|BLURAY|BLU-?RAY|BDRIP|BRRIP|REMUX|DVDRIP|DVDSCR|DVDR|DVD|TELESYNC|TELECINE|HDCAM|HDTS|HDTV|HDRIP|SCREENER|" +
            "R5|R6|VOSTFR|VOST|TRUEFRENCH|FRENCH|" +
            "MULTI-?VF|MULTI-?VFF|MULTI-?VFQ|MULTI-?SUBS?|MULTI-?LANG(?:UES?)?|MULTI|VFF|VFQ|VFI|VFC|VF2|VF|VO|VOS|VFFI|VOSTEN|" +
            "DOLBY|ATMOS|AC3|AAC|DTS|DTS-HD|TRUEHD|FLAC|EAC3|DDP|DDP5\\.1|5\\.1|7\\.1|" +
            "MV-?VF|MV-?MULTI|MV-?FRENCH|MV|PROPER|REPACK|EXTENDED|UNRATED|UNCUT|DIRECTORS?-?CUT|REMASTERED|" +
            "LIMITED|INTERNAL|FINAL|RIPS?|YIFY|YTS|RARBG|EZTV|" +
            "DTSHDMA|XVID|DIVX|MKV|MP4|" +
            "VIP|EXCLUSIVE|NEW|EXCLU|HQ|FAST"
        // This only matches a bracket whose whole content is quality tokens joined by spaces,
        // commas, '-', '+' or '|'. "[VF HEVC 4K]" is removed, but "[Director's Cut]" is kept.
        val blocRe = Regex(
            """[\[(]\s*($qualityPattern)(?:[\s,\-+|]+($qualityPattern))*\s*[\])]""",
            RegexOption.IGNORE_CASE,
        )
        repeat(6) {
            val out = blocRe.replace(t, "")
            if (out == t) return@repeat
            t = out
        }
        // 1b) Préfixe isolé en tête de chaîne (sans crochet), en majuscules — brut "4K - Le Corbeau…"
        //     ("Final Destination" garde son premier mot).
        val leadRe = Regex(
            """^[\s\-+|_]*($qualityPattern)\b(\s*[-|+]\s*|\s+)""",
        )
        repeat(10) {
            // With no match, each remaining pass just repeats the same failed find. The cap of 10
            // bounds stacked prefixes such as "4K - HEVC - Titre".
            val m = leadRe.find(t) ?: return@repeat
            t = t.substring(m.range.last + 1)
        }

        // 2) Années : (2026), - 2026, 2026
        t = t.replace(Regex("""\s*\((19|20)\d{2}\)"""), "")
        t = t.replace(Regex("""\s*[-–—]\s*(19|20)\d{2}\b"""), "")
        t = t.replace(Regex("""\s+(19|20)\d{2}\b"""), "")

        // 3) Tokens pays/région isolés entre crochets : [US], [CA], [FR], [UK]
        val countryRe = Regex(
            """\s*[\[(]\s*(US|UK|FR|EN|CA|BE|DE|ES|IT|PT|AR|TR|RU|JP|KR|CN|LAT|LATINO|BR|MX|NL|PL|SE|VF|VO|VOST|VOSTFR|VFF|VFQ|MULTI)\s*[\])]""",
            RegexOption.IGNORE_CASE,
        )
        repeat(4) { t = countryRe.replace(t, "") }

        // 4) Tags de qualité nus en suffixe — peuvent être répétés
        val trailingTagRe = Regex(
            """[\s\-+|]+($qualityPattern)\b\s*$""",
            RegexOption.IGNORE_CASE,
        )
        // Each pass strips one tag anchored at the end. "Titre 1080p x264 AAC" needs three passes,
        // and up to 10 stacked suffixes are handled.
        repeat(10) { t = trailingTagRe.replace(t, "") }

        // 5) Tags n'importe où après un séparateur (dernier recours), en majuscules : "The New World"
        //    garde "New".
        val lookaheadRe = Regex(
            """\s+($qualityPattern)\b(?=\s|$)""",
        )
        // A tag must be preceded by whitespace and followed by whitespace or the end. "Titre VF
        // Saison 2" becomes "Titre Saison 2".
        repeat(6) { t = lookaheadRe.replace(t, "") }

        // 6) Ponctuation pendante + collapse des espaces
        t = t.replace(Regex("""^[\s\-–—|]+|[\s\-–—|]+$"""), "")
        t = t.replace(Regex("""\s{2,}"""), " ").trim()

        // Garde-fou : si on a tout coupé, renvoyer le titre brut
        if (t.length < 2) return raw.trim()
        return t
    }

    /**
     * Entries live for the life of the process with no eviction. Different raw titles that clean
     * to the same text share one entry.
     */
    private val searchCache = mutableMapOf<String, TmdbEntry?>()
    private val detailsCache = mutableMapOf<String, TmdbDetails?>()

    internal fun searchOnce(query: String, type: String, lang: String): TmdbEntry? {
        return try {
            val encoded = URLEncoder.encode(query, "UTF-8")
            val url = "$BASE/search/$type?api_key=$KEY&language=$lang&query=$encoded"
            // use is inline, so the return null inside it leaves searchOnce directly, and the
            // response is still closed on the way out.
            val body = client.newCall(Request.Builder().url(url).build()).execute().use { r ->
                if (!r.isSuccessful) return null
                r.body?.string() ?: return null
            }
            // Only the first search result is used.
            val topResult = json.parseToJsonElement(body).jsonObject["results"]
                ?.jsonArray?.firstOrNull()?.jsonObject ?: return null
            val id = topResult["id"]?.jsonPrimitive?.intOrNull ?: return null
            val backdropPath = topResult["backdrop_path"]?.jsonPrimitive?.contentOrNull
            val posterPath = topResult["poster_path"]?.jsonPrimitive?.contentOrNull
            val overview = topResult["overview"]?.jsonPrimitive?.contentOrNull ?: ""
            TmdbEntry(
                id = id,
                backdrop = backdropPath?.let { "$IMG/w1280$it" },
                poster = posterPath?.let { "$IMG/w500$it" },
                overview = overview,
            )
        } catch (e: Exception) {
            null
        }
    }

    /** Recherche TMDB sur le titre nettoyé par [cleanTitle] : fr-FR en priorité, puis repli
     *  en-US, puis requête allégée (saison et séparateurs retirés). Résultat mis en cache. */
    fun fetchTmdb(title: String, type: String): TmdbEntry? {
        val clean = cleanTitle(title)
        if (clean.isBlank()) return null
        // The type is part of the key, so a movie and a series with the same cleaned title do not
        // share an entry.
        val key = "$type:$clean"
        // A stored null reads the same as no entry, so a title cached as a miss is searched again
        // on the next call.
        searchCache[key]?.let { return it }
        // Tentative FR-FR en priorité
        searchOnce(clean, type, "fr-FR")?.let { searchCache[key] = it; return it }
        // Repli EN-US
        searchOnce(clean, type, "en-US")?.let { searchCache[key] = it; return it }
        // Requête allégée : retire les marqueurs de saison (`S01`, `SAISON 2`,
        // `SEASON 3`, `TEMPORADA 4`) et remplace les séparateurs (`:`, `-`, `—`, `_`)
        // par des espaces. Tentée seulement si elle diffère du titre nettoyé.
        val slim = clean
            .replace(Regex("""\b(S\d{1,2}|SAISON\s*\d+|SEASON\s*\d+|TEMPORADA\s*\d+)\b""", RegexOption.IGNORE_CASE), "")
            .replace(Regex("""[\:\-–—_]"""), " ")
            .replace(Regex("""\s{2,}"""), " ")
            .trim()
        if (slim.isNotBlank() && slim != clean) {
            // The slimmed query is only tried in en-US. Its result is cached under the key of the
            // full cleaned title.
            searchOnce(slim, type, "en-US")?.let { searchCache[key] = it; return it }
        }
        searchCache[key] = null
        return null
    }

    fun fetchDetails(title: String, type: String): TmdbDetails? {
        val clean = cleanTitle(title)
        if (clean.isBlank()) return null
        val key = "$type-full:$clean"
        // As with the search cache, a stored null does not stop a new detail request.
        detailsCache[key]?.let { return it }

        // This goes through the search cache with the raw title, which fetchTmdb cleans again the
        // same way.
        val entry = fetchTmdb(title, type) ?: return null
        if (entry.id <= 0) return null

        return try {
            // append_to_response bundles credits, videos and similar into this single fr-FR
            // request.
            val url = "$BASE/$type/${entry.id}?api_key=$KEY&language=fr-FR&append_to_response=credits,videos,similar"
            val root = client.newCall(Request.Builder().url(url).build()).execute().use { r ->
                if (!r.isSuccessful) { detailsCache[key] = null; return null }
                val str = r.body?.string() ?: return null
                json.parseToJsonElement(str).jsonObject
            }
            // Backdrop : détails d'abord, TMDB Images en repli (backdrop le plus voté)
            var backdropPath: String? = root["backdrop_path"]?.jsonPrimitive?.contentOrNull
            if (backdropPath.isNullOrBlank()) {
                val imgUrl = "$BASE/$type/${entry.id}/images?api_key=$KEY&include_image_language=fr,en,null"
                try {
                    client.newCall(Request.Builder().url(imgUrl).build()).execute().use { r2 ->
                        if (r2.isSuccessful) {
                            val imgBody = r2.body?.string() ?: "{}"
                            val imgRoot = json.parseToJsonElement(imgBody).jsonObject
                            val backdrops = imgRoot["backdrops"]?.jsonArray
                            // Backdrops without vote_count count as 0. An empty array leaves
                            // backdropPath null, and entry.backdrop is used instead.
                            val best = backdrops?.maxByOrNull {
                                it.jsonObject["vote_count"]?.jsonPrimitive?.intOrNull ?: 0
                            }
                            backdropPath = best?.jsonObject?.get("file_path")?.jsonPrimitive?.contentOrNull
                        }
                    }
                } catch (e: Exception) {
                    // Repli best-effort : on garde le backdrop des détails
                }
            }
            val posterPath = root["poster_path"]?.jsonPrimitive?.contentOrNull
            val overviewAPI = root["overview"]?.jsonPrimitive?.contentOrNull ?: ""
            // Movies carry original_title and release_date, while series carry original_name and
            // first_air_date. take(4) keeps the year of "YYYY-MM-DD", or "" when the date is
            // absent.
            val origTitle = (root["original_title"] ?: root["original_name"])?.jsonPrimitive?.contentOrNull ?: ""
            val year = ((root["release_date"] ?: root["first_air_date"])?.jsonPrimitive?.contentOrNull ?: "").take(4)
            // Series have no runtime, so the first episode_run_time is used. The value is 0 when
            // neither is present.
            val runtime = root["runtime"]?.jsonPrimitive?.intOrNull
                ?: root["episode_run_time"]?.jsonArray?.firstOrNull()?.jsonPrimitive?.intOrNull ?: 0
            val rating = root["vote_average"]?.jsonPrimitive?.doubleOrNull ?: 0.0
            val genres = root["genres"]?.jsonArray?.mapNotNull {
                it.jsonObject["name"]?.jsonPrimitive?.contentOrNull
            } ?: emptyList()

            // Cast (first 15) — inclut l'ID TMDB
            val cast = root["credits"]?.jsonObject?.get("cast")?.jsonArray?.mapNotNull { el ->
                val o = el.jsonObject
                // Members without an id or name are dropped before take(15), so up to 15 valid
                // entries remain.
                val cid = o["id"]?.jsonPrimitive?.intOrNull ?: return@mapNotNull null
                val name = o["name"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                val char = o["character"]?.jsonPrimitive?.contentOrNull ?: ""
                val profile = o["profile_path"]?.jsonPrimitive?.contentOrNull
                CastMember(cid, name, char, profile?.let { "$IMG/w185$it" })
            }?.take(15) ?: emptyList()

            val videos = root["videos"]?.jsonObject?.get("results")?.jsonArray ?: JsonArray(emptyList())
            // Fetch all videos from the /videos endpoint
            val allVideosUrl = "$BASE/$type/${entry.id}/videos?api_key=$KEY"
            val allVideos = try {
                client.newCall(Request.Builder().url(allVideosUrl).build()).execute().use { r ->
                    if (r.isSuccessful) {
                        val body = r.body?.string() ?: "{}"
                        json.parseToJsonElement(body).jsonObject["results"]?.jsonArray ?: JsonArray(emptyList())
                    } else JsonArray(emptyList())
                }
            } catch (e: Exception) {
                JsonArray(emptyList())
            }

            // Combine — append_to_response videos first, then /videos endpoint results
            val videoList = videos + allVideos

            fun videoIs(el: JsonElement, site: String, typ: String): Boolean {
                val o = el.jsonObject
                return o["site"]?.jsonPrimitive?.contentOrNull == site &&
                    o["type"]?.jsonPrimitive?.contentOrNull == typ
            }
            // Trailer: YouTube Trailer official, else any YouTube Trailer, then Teaser, Clip,
            // Featurette, else any YouTube video
            val trailer = videoList.firstOrNull { videoIs(it, "YouTube", "Trailer") && it.jsonObject["official"]?.jsonPrimitive?.contentOrNull == "true" }
                ?: videoList.firstOrNull { videoIs(it, "YouTube", "Trailer") }
                ?: videoList.firstOrNull { videoIs(it, "YouTube", "Teaser") }
                ?: videoList.firstOrNull { videoIs(it, "YouTube", "Clip") }
                ?: videoList.firstOrNull { videoIs(it, "YouTube", "Featurette") }
                ?: videoList.firstOrNull { it.jsonObject["site"]?.jsonPrimitive?.contentOrNull == "YouTube" }
            val trailerKey = trailer?.jsonObject?.get("key")?.jsonPrimitive?.contentOrNull

            // ── Bonus videos: YouTube videos other than the primary trailer ──────
            // Avoid duplicating the primary trailer. Sorted by type in bonusTypeOrder
            // (unknown types last), then official videos first; at most 20.
            val bonusSeenKeys = mutableSetOf<String>()
            // The trailer key is seeded first so the primary trailer never reappears among bonus
            // videos.
            if (trailerKey != null) bonusSeenKeys.add(trailerKey)
            val bonusTypeOrder = listOf("Trailer", "Teaser", "Clip", "Featurette", "Behind the Scenes", "Bloopers")
            val bonusVideos = videoList
                .filter { el ->
                    val o = el.jsonObject
                    // This filter runs over the whole list before mapNotNull starts, so at this
                    // point the seen set holds only the trailer key. Duplicates inside the
                    // combined list are dropped by the check in mapNotNull, not here.
                    o["site"]?.jsonPrimitive?.contentOrNull == "YouTube" && (o["key"]?.jsonPrimitive?.contentOrNull ?: "") !in bonusSeenKeys
                }
                .mapNotNull { el ->
                    val o = el.jsonObject
                    val ykey = o["key"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                    if (ykey in bonusSeenKeys) return@mapNotNull null
                    bonusSeenKeys.add(ykey)
                    BonusVideo(
                        key = ykey,
                        title = o["name"]?.jsonPrimitive?.contentOrNull ?: "Vidéo",
                        type = o["type"]?.jsonPrimitive?.contentOrNull ?: "Clip",
                        site = o["site"]?.jsonPrimitive?.contentOrNull ?: "YouTube",
                        official = o["official"]?.jsonPrimitive?.contentOrNull == "true",
                        thumbnail = backend("https://i.ytimg.com/vi/$ykey/mqdefault.jpg"),
                    )
                }
                .sortedWith(compareBy({ bonusTypeOrder.indexOf(it.type).let { i -> if (i < 0) 999 else i } }, { if (it.official) 0 else 1 }))
                .take(20)

            // Extra backdrops (first 8, w780)
            val extraBackdrops = try {
                val imgUrl = "$BASE/$type/${entry.id}/images?api_key=$KEY&include_image_language=fr,en,null"
                client.newCall(Request.Builder().url(imgUrl).build()).execute().use { r ->
                    if (!r.isSuccessful) return@use emptyList<String>()
                    val imgBody = r.body?.string() ?: "{}"
                    val imgRoot = json.parseToJsonElement(imgBody).jsonObject
                    imgRoot["backdrops"]?.jsonArray?.mapNotNull {
                        it.jsonObject["file_path"]?.jsonPrimitive?.contentOrNull?.let { path -> "$IMG/w780$path" }
                    }?.take(8) ?: emptyList()
                }
            } catch (e: Exception) {
                emptyList()
            }

            // Similar (first 15) — inclut l'ID TMDB
            val similar = root["similar"]?.jsonObject?.get("results")?.jsonArray?.mapNotNull { el ->
                val o = el.jsonObject
                val simId = o["id"]?.jsonPrimitive?.intOrNull ?: return@mapNotNull null
                // Movies use title and series use name. Items with neither are skipped.
                val title = (o["title"] ?: o["name"])?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                val poster = o["poster_path"]?.jsonPrimitive?.contentOrNull
                SimilarItem(simId, title, poster?.let { "$IMG/w342$it" })
            }?.take(15) ?: emptyList()

            TmdbDetails(
                backdrop = backdropPath?.let { "$IMG/w1280$it" } ?: entry.backdrop,
                poster = posterPath?.let { "$IMG/w500$it" } ?: entry.poster,
                overview = overviewAPI.ifBlank { entry.overview },
                originalTitle = origTitle, year = year, runtime = runtime, rating = rating, genres = genres,
                cast = cast, trailerKey = trailerKey, similar = similar,
                bonusVideos = bonusVideos,
                extraBackdrops = extraBackdrops,
            ).also { detailsCache[key] = it }
        } catch (e: Exception) {
            // Any failure, whether network or parsing, is cached as null under the details key.
            detailsCache[key] = null
            null
        }
    }
}
