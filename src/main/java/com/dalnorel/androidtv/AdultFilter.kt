package com.dalnorel.androidtv

/**
 * Adult-content classifier.
 *
 * Two-layer detection (any = hide) :
 *   1. Category name contains a known adult token (xxx, porn, erotic, ad pack, 18+…)
 *   2. Item TITLE contains a known porn-studio / adult-phrase signature
 */
object AdultFilter {

    private const val SAMPLE_CAP = 300

    /** Lowercase substrings, checked before the word-boundary regex pass. */
    private val ADULT_SUBSTRINGS: List<String> = listOf(
        "xxx", "porn", "porno", "pornh", "porni", "adult", "adulte", "adultes",
        "ad pack", "adpack", "ad-pack", "ad packs",
        "adult pack", "adult packs", "adultpack",
        "18+", "18 +", "+18", "18 ans", "+ 18", "[18", "(18", " 18 ",
        " 21+", " 21 ans",
        "erotic", "érotic", "erotique", "érotique", "erotik",
        "hentai", "ecchi", "x-rated", "xrated", "x rated",
        "uncensored", "non censuré", "non censure",
        "softcore", "softporn", "hardporn",
        "coquin", "coquine", "libertin", "libertine",
        "fantasme", "fantasmes",
        "salope", "salopes",
        "echangiste", "échangiste", "echangistes",
        "interdit aux", "interdit 18", "matures", "mature porn",
        // Porn studios / distributors / aggregators (titles or category tags)
        "dorcel", "brazzers", "jacquie et michel", "naughty america",
        "bangbros", "mofos", "kink.com", "reality king", "playboy",
        "hustler", "vivid", "evilangel", "redtube", "pornhub", "youporn",
        "xhamster", "xnxx", "tushy", "blacked", "private gold", "rule34",
        "spankbang", "fakehub", "team skeet",
        // Generic adult phrases
        "nsfw", "for adult", "for adults",
        "sexy", "sex tape", "sex toy", "sex doll",
        "fetish", "fétich", "bdsm", "gangbang", "bukkake", "swinger", "swing club",
        "amateur xxx", "teen porn", "young xxx", "lesbian porn",
        "shemale", "trans porn", "tranny",
        "asian porn", "ebony porn", "vintage porn", "retro porn",
        "vip xxx", "vip xx"
    )

    /**
     * Short tokens like "ero" or "anal" are checked here with word boundaries, so they match as
     * whole words only and "hero" or "canal" do not count.
     */
    private val ADULT_CATEGORY_REGEX = Regex(
        """\b(nude|naked|ero|orgy|orgasm|gangbang|cunnilingus|fellatio|anal|milf|cougar)\b""",
        RegexOption.IGNORE_CASE
    )

    /**
     * Null or blank names are never adult. The substring pass runs on the lowercased name and
     * matches inside longer words, so "xxx" hits "VIP XXX HD"; the regex pass runs only when no
     * substring matched.
     */
    fun isAdultCategoryName(categoryName: String?): Boolean {
        if (categoryName.isNullOrBlank()) return false
        val lc = categoryName.lowercase()
        if (ADULT_SUBSTRINGS.any { lc.contains(it) }) return true
        // Runs on the original name; IGNORE_CASE makes lowercasing unnecessary here.
        return ADULT_CATEGORY_REGEX.containsMatchIn(categoryName)
    }

    /** Returns the set of category ids that the filter flags adult. */
    fun adultCategoryIds(categories: List<Category>): Set<String> =
        categories.filter { isAdultCategoryName(it.name) }.map { it.id }.toSet()

    /** Ignores the items and returns the category-name matches only. */
    fun adultCategoryIdsSmart(categories: List<Category>, movies: List<VodStream>): Set<String> =
        adultCategoryIds(categories)

    fun adultLiveCategoryIdsSmart(categories: List<Category>, channels: List<LiveStream>): Set<String> =
        adultCategoryIds(categories)

    fun adultSeriesCategoryIdsSmart(categories: List<Category>, series: List<SeriesItem>): Set<String> =
        adultCategoryIds(categories)

    /**
     * Title-level adult detection. Targets PORN-SPECIFIC signatures only.
     * No plain "adult"/"sexy"/"sex"/"nude" word-alone matches.
     *
     * Anchored on:
     *   - Adult film studios and platforms (Dorcel, Brazzers, Bangbros, …)
     *   - Adult-specific compound phrases (sex tape, anal sex, gangbang, …)
     *   - Pornographic patterns ("fucking her", "creampie", …)
     */
    private val ADULT_TITLE_REGEX = Regex(
        listOf(
            // Film studios / distributors / aggregators
            """\bdorcel\b""",
            """\bbrazzers\b""",
            """\bbangbros\b""",
            """\bmofos\b""",
            """\bnaughty\s*america\b""",
            """\breality\s*king\b""",
            """\bjacquie\s*et\s*michel\b""",
            """\bkink\.?com\b""",
            """\bevilangel\b|\btushy\b|\bblacked\b|\bfakehub\b|\bteam\s*skeet\b""",
            """\bredtube\b|\byouporn\b|\bpornhub\b|\bxhamster\b|\bxnxx\b|\bspankbang\b""",
            // Compound phrases — adult-specific only
            """\bporn\s*(star|hub|movie|video|tube)\b""",
            """\bporno?\s+(francais|française|francaise|hd|4k)\b""",
            """\bsex\s*(tape|addict|doll|toy|toys|game|games|machine|swap|crime|crimes)\b""",
            """\banal\s*(sex|fuck|fucking|gape|gaping|insertion)\b""",
            """\bteen\s*(porn|slut|fuck|18\+)\b""",
            """\bamateur\s*porn\b""",
            """\bbig\s*tits?\b""",
            """\bhot\s*milf\b""",
            """\bwet\s*pussy\b""",
            """\blesbian\s*(porn|orgy|gangbang)\b""",
            """\binterracial\s*porn\b""",
            """\bfucking?\s+(her|him|my\s+wife|my\s+sister|my\s+mom|the\s+milf)\b""",
            """\bmom\s*and\s*son\b""",
            """\bcasting\s*porn\b""",
            // Pornographic markers — extremely specific
            """\bhentai\b""",
            """\bx-?rated\b""",
            """\bgangbang\b""",
            """\bbukkake\b""",
            """\bdeepthroat\b""",
            """\bcunnilingus\b""",
            """\bfellatio\b""",
            """\bcreampie\b""",
            """\bmilf\s+(fuck|sex|porn)\b""",
            // "18+ XXX"
            """\b18\s*\+\s*XXX\b""",
            // Localised adult signatures
            """\bcoquine?s?\b""",
            """\blibertin(?:age|s)?\b""",
            """\bsalopes?\b""",
            """\bechangistes?\b|\b\u00e9changistes?\b""",
            // Section labels
            """\bsexy?\s+(film|movie|show|vid|porn)\b""",
            """\bporno\b"""
        ).joinToString("|"),
        RegexOption.IGNORE_CASE
    )

    /**
     * All patterns are joined into one alternation, so any single match anywhere in the name flags
     * it, case-insensitively.
     */
    fun titleLooksAdult(name: String): Boolean = ADULT_TITLE_REGEX.containsMatchIn(name)

    /**
     * Adult if the category is flagged or the title matches; a null categoryId leaves the title
     * check as the only test.
     */
    fun isAdultMovie(movie: VodStream, adultCatIds: Set<String>): Boolean =
        (movie.categoryId != null && movie.categoryId in adultCatIds) || titleLooksAdult(movie.name)

    /**
     * Same rule as isAdultMovie, applied to series.
     */
    fun isAdultSeries(series: SeriesItem, adultCatIds: Set<String>): Boolean =
        (series.categoryId != null && series.categoryId in adultCatIds) || titleLooksAdult(series.name)

    /**
     * Same rule as isAdultMovie, applied to live channels.
     */
    fun isAdultChannel(channel: LiveStream, adultCatIds: Set<String>): Boolean =
        (channel.categoryId != null && channel.categoryId in adultCatIds) || titleLooksAdult(channel.name)
}
